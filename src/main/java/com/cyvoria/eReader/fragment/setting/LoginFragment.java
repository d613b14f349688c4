/*
 * Runs a WebView sign-in page and turns what it loads into an app login. As each page starts, its
 * URL is checked for a finish marker with a result code; a success URL is posted to
 * CommunicationLogic, and the Otto event RequestEventPostLoginDone brings the server's answer back
 * to onLoginDone. That method stores the account, then starts a user-upgrade sync, a package sync,
 * or both in turn. The broadcast receiver matches each result by ticket. A finished package sync
 * leads to onLoginSuccess and a dialog, and confirming that dialog runs executeLoginSuccess and
 * exitPage. onStart and onStop must stay paired around the bus, and onStop logs the user out
 * unless mIsLoginSuccess or another exemption holds.
 */
package com.cyvoria.eReader.fragment.setting;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.webkit.WebViewDatabase;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.cyvoria.eReader.HBApplication;
import com.cyvoria.eReader.MainActivityV5;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.activity.WebLoginActivity;
import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.business.logic.BookShelfLogic;
import com.cyvoria.eReader.business.logic.CommunicationLogic;
import com.cyvoria.eReader.business.logic.DownloadLogic;
import com.cyvoria.eReader.business.logic.HamiBookTaskLogic;
import com.cyvoria.eReader.business.logic.PersonalLogic;
import com.cyvoria.eReader.business.logic.SyncDataLogic;
import com.cyvoria.eReader.business.logic.SyncNotesLogic;
import com.cyvoria.eReader.data.CookieClickLogRequestParam;
import com.cyvoria.eReader.data.GetCompanyArDataRequestParam;
import com.cyvoria.eReader.data.MissionTokenLogoutRequestParam;
import com.cyvoria.eReader.db.provider.BookMutliCmdProvider;
import com.cyvoria.eReader.fragment.BaseFragment;
import com.cyvoria.eReader.manager.BookLogManager;
import com.cyvoria.eReader.manager.CommunicationsManager;
import com.cyvoria.eReader.manager.KollectDialogFragment;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.manager.communication.FeedApiURL;
import com.cyvoria.eReader.manager.communication.RequestEvent;
import com.cyvoria.eReader.manager.communication.RequestType;
import com.cyvoria.eReader.request.feed.GetBookListRequestV5;
import com.cyvoria.eReader.request.feed.GetFullBookListRequest;
import com.cyvoria.eReader.request.feed.GetHamikoInfoRequest;
import com.cyvoria.eReader.util.FileUtil;
import com.cyvoria.eReader.util.LocationUtil;
import com.cyvoria.eReader.util.LogUtil;
import com.cyvoria.eReader.util.NetworkUtil;
import com.cyvoria.eReader.util.ShePair;
import com.cyvoria.eReader.util.events.ActionEvent.LBSLoginSuccessEvent;
import com.cyvoria.eReader.util.events.BusProvider;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventAuthTokenLogout;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventNotifyExperienceCountDown;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventPostLoginDone;
import com.cyvoria.eReader.view.CustomAlertDialogBuilder;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.squareup.otto.Subscribe;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import zk.android.networking.Request;

/**
 * 自定義登入fragment
 */
public class LoginFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Also the prefix of every child dialog tag, built as TAG + type; the loading spinner,
     * DLG_LOGIN_LOADING (-100), is tagged "LoginFragment-100". showDialog and dismissDialog find
     * dialogs only through these tags.
     */
    private static final String TAG = "LoginFragment";
    /**
     * Both QR paths are acted on in onPageStarted only while mType is B2C; the scan page is also
     * replaced by a blank page whenever a URL ends with QRCODE_LOGIN_URL.
     */
    private static final String QRCODE_LOGIN_URL = "/MobileAction/QrCode/scanning";
    private static final String QRCODE_GOBACK_URL = "/MobileAction/goBack";
    /**
     * Joined with a finish marker and a result code to form the text searched for in each starting
     * URL, e.g. "/LoginFinish?" + "resultCode=" + PARAMETER_ERROR gives
     * "/LoginFinish?resultCode=-2".
     */
    private static final String RESULT_CODE = "resultCode=";
    private static final String LOGIN_FINISH_URL = "/LoginFinish?";
    /**
     * The second finish marker. onPageStarted checks LOGIN_FINISH_URL first, so a URL holding both
     * markers is parsed with LOGIN_FINISH_URL.
     */
    private static final String LOGIN_TPU_FINISH_URL = "/TPULoginFinish?";
    private static final String LBS_LOGIN_URL = "B2C";
    private static final String FB_LOGIN_URL = "Facebook";
    private static final String GOOGLE_PLUS_LOGIN_URL = "Google";
    private static final String CHT_LOGIN_URL = "cht";
    /**
     * Checked last when mType is chosen and mapped to LoginType.B2C. It holds the same text as
     * LBS_LOGIN_URL.
     */
    private static final String EDU_LOGIN_URL = "B2C";
    /**
     * setUrl looks for this text to switch the fragment into register mode (mIsOwnRegister).
     */
    private static final String REGISTER_URL = "register?app=";
    /**
     * In register mode, any starting URL containing this text counts as a finished registration: a
     * toast is shown and the page exits.
     */
    private static final String REGISTER_DONE_URL = "https://www.ebookstore.example";
    /**
     * A B2C page on this path is not shown here; it is handed to the bookstore screen instead.
     */
    private static final String LBS_SERVICE_SITES_INFO = "/LBS/companies";

    /**
     * Static, so it is shared by every instance. createToEDU writes it, and the success dialog
     * passes it to LBSLoginSuccessEvent. It keeps its value until another createToEDU call
     * replaces it.
     */
    private static String tpuRedriectUri = "";

    /**
     * Computed once when the class loads, and sent as the device parameter of both login URL
     * formats.
     */
    public static final String DEVICE = SystemManager.getInstance().isPad() ? "gpad"
            : "gphone";
    /**
     * Device identifier read once at class load, and sent as the second format argument of both
     * login URL formats.
     */
    public static final String UUID = SystemManager.getInstance().getIMEI();

    /**
     * Result codes the server puts after "resultCode=" in the finish URL. The public DLG_ aliases
     * below reuse them as dialog ids, so a code and its dialog share one number.
     */
    private static final int LOGIN_SUCCESS = 0;
    private static final int THIRD_PARTY_FAILURE = 1;
    private static final int OTP_DELIVER_FAILURE = 2;
    private static final int OTP_AUTH_FAILURE = 3;
    private static final int DEVICE_LIMIT = 4;
    private static final int PARAMETER_ERROR = -2;

    public static final int DLG_LOGIN_SUCCESS = LOGIN_SUCCESS;
    public static final int DLG_THIRD_PARTY_FAILURE = THIRD_PARTY_FAILURE;
    public static final int DLG_OTP_DELIVER_FAILURE = OTP_DELIVER_FAILURE;
    public static final int DLG_OTP_AUTH_FAILURE = OTP_AUTH_FAILURE;
    public static final int DLG_DEVICE_LIMIT = DEVICE_LIMIT;
    public static final int DLG_PARAMETER_ERROR = PARAMETER_ERROR;
    /**
     * Dialog ids with no URL code of their own. They are negative so they can never equal a server
     * code from 0 to 4 or -2.
     */
    public static final int DLG_LOGIN_LOADING = -100;
    public static final int DLG_UNKNOWN_CODE = -99;
    public static final int DLG_LOGIN_FAIL = -101;


    /**
     * Branch id of an experience account, set in onLoginDone only when tpa_id is 6.
     * onLBSLoginSuccess needs it to be non-empty before it requests company AR data.
     */
    private String mBranchId;
    private String mUrl;
    /**
     * Built in onCreateView from the mission token of the user who was current before this login,
     * and null when there was none. After a successful login it is used to clear that earlier
     * token.
     */
    private MissionTokenLogoutRequestParam logoutRequestParam;

    private BroadcastReceiver mReceiver = null;
    private WebView webView;
    @Deprecated
    private RelativeLayout rlPageControl;
    @Deprecated
    private ImageView ivPageBtnBack;
    @Deprecated
    private ImageView ivPageBtnNext;
    private Activity mActivity;

    private String mUserId;
    /**
     * Login state and user id taken in onViewCreated, before the new login. executeLoginSuccess
     * uses them to cancel the previous user's downloads and to move guest data only when nobody
     * was logged in.
     */
    private boolean mBefore_IsLogin;
    private String mBefore_UserId;
    private boolean openLog = false;

    /**
     * Main-looper handler. onLoginDone uses it to post its failure dialogs, so they run on the UI
     * thread whatever thread delivered the event.
     */
    private Handler mHandler;

    /**
     * Defaults to true. When true, the page URL is loaded only with auto 3G login, onStop never
     * logs out, and exitPage leaves only after a successful login.
     */
    private boolean mIsChildFragmentOfSSO = true;

    // 同步會員網域資料資訊
    private long pkgTicket = -1;
    /**
     * Tickets returned by SyncDataLogic for the package sync (pkgTicket) and the user upgrade
     * (upgradeTicket). The receiver compares each broadcast's "ticket" extra with them. A value of
     * -1 means no request was sent yet.
     */
    private long upgradeTicket = -1;
    private boolean isFinishLogin = false;

    private boolean mIsShowWeiboPage = false;

    /**
     * Register mode. It stops onStop from logging out, lets REGISTER_DONE_URL exit the page, and
     * makes onLoginDone go straight to the package sync.
     */
    private boolean mIsOwnRegister = false;

    // 簡訊登入頁
    private boolean mIsCHTSMSLogin = false;

    // 教育雲登入
    private boolean mIsEDULogin = false;

    private SyncDataLogic.AppUpdateState appUpdateState;

    private LinearLayout rlCookies;
    private TextView txCookies;
    /**
     * The cookie banner is shown only when this was set to true before the view was created and
     * the user has not yet acknowledged it.
     */
    private boolean showCookieNotified = false;
    private boolean mIsLoginSuccess = false;   // 是否登入成功, 避免 onStop 時登出
    /**
     * When false, showDialog skips every dialog and hands the state straight to
     * executeLoginSuccess, so success or failure is applied without user confirmation.
     */
    private boolean mIsNeedShowDialog = true;
    private boolean mIsNeedClearCache = true;   // Check cached data
    private boolean mIsSetLoadNoCache = false;      // Set request web page cacheMode to no cache

    private File logFile;

    /**
     * Keeps the field defaults: child of the SSO page, dialogs shown, web cache cleared.
     */
    public LoginFragment() {
    }

    public LoginFragment(boolean isChildFragmentOfSSO) {
        mIsChildFragmentOfSSO = isChildFragmentOfSSO;
    }

    /**
     * For embedding outside the SSO page. Since mIsChildFragmentOfSSO is false, leaving the screen
     * before success logs the user out in onStop.
     */
    public LoginFragment(boolean isNeedShowDialog, LoginStatusListener loginStatusListener) {
        mIsChildFragmentOfSSO = false;
        mIsNeedShowDialog = isNeedShowDialog;
        mLoginStatusListener = loginStatusListener;
    }

    /**
     * With isNeedClearCache false, the web view keeps its data and onViewCreated appends the
     * stored sessionKey to the login URL instead of starting a fresh login.
     */
    public LoginFragment(boolean isNeedClearCache, boolean isChildFragmentOfSSO) {
        mIsNeedClearCache = isNeedClearCache;
        mIsChildFragmentOfSSO = isChildFragmentOfSSO;
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    // 專門用來登入第三方
    public static LoginFragment createToOther(String url) {
        // Opens a given URL outside the SSO page. The one-argument constructor already sets the
        // child flag to false, and the setter repeats it.
        LoginFragment loginFragment = new LoginFragment(false);
        loginFragment.setUrl(url);
        loginFragment.setIsChildFragmentOfSSO(false);
        return loginFragment;
    }

    // 專門用來登入教育雲登入中心
    public static LoginFragment createToEDU(String url, String redriectUri) {
        // Writes the shared static redirect URI before the instance exists, so every later
        // LoginFragment sees this value too.
        tpuRedriectUri = redriectUri;
        LoginFragment loginFragment = new LoginFragment(false);
        loginFragment.setIsEDULogin(true);
        loginFragment.setUrl(url);
        loginFragment.setIsChildFragmentOfSSO(false);
        return loginFragment;
    }

    /**
     * Like createToOther(String), but can force LOAD_NO_CACHE on the web view settings.
     */
    public static LoginFragment createToOther(String url, boolean isLoadNoCache) {
        LoginFragment loginFragment = new LoginFragment(false);
        loginFragment.setUrl(url);
        loginFragment.setIsChildFragmentOfSSO(false);
        loginFragment.setLoadNoCache(isLoadNoCache);
        return loginFragment;
    }

    /**
     * Accepts null, which leaves mUrl empty so onViewCreated builds the default login URL.
     * Register mode can only be switched on here, never off.
     */
    private void setUrl(String url) {
        mUrl = url;
        if (url != null && url.contains(REGISTER_URL)) {
            mIsOwnRegister = true;
        }
    }

    /**
     * loginSuccess is called from executeLoginSuccess after all sync calls have started; loginFail
     * is called there for any final state other than success or loading; exitPage is called from
     * exitPage before the screen closes.
     */
    public interface LoginStatusListener {
        void loginSuccess();

        void loginFail();

        void exitPage();
    }

    private LoginStatusListener mLoginStatusListener;

    public void setLoginStatusListener(LoginStatusListener loginStatusListener) {
        this.mLoginStatusListener = loginStatusListener;
    }

    /**
     * 真正 new 物件的地方
     */

    public static LoginFragment create(boolean isShowWeiboPage) {
        // Builds a standalone page with mUrl left null, so the default login URL is built and
        // loaded as soon as the view exists.
        LoginFragment loginFragment = new LoginFragment(false);
        loginFragment.setIsShowWeiboPage(isShowWeiboPage);
        loginFragment.setIsChildFragmentOfSSO(false);
        return loginFragment;
    }

    /**
     * Leaves mUrl null. The flag passed in decides whether the page loads at once and whether
     * onStop may log out.
     */
    public static LoginFragment createCHTLogin(boolean isChildFragmentOfSSO) {
        LoginFragment loginFragment = new LoginFragment(false);
        loginFragment.setIsChildFragmentOfSSO(isChildFragmentOfSSO);
        return loginFragment;
    }

    /**
     * When the flag is true, onViewCreated appends "&passsms=1" to the built login URL. An
     * explicit mUrl would skip that step, but this factory never sets one.
     */
    public static LoginFragment createSMSLogin(boolean isCHTSMSLogin) {
        LoginFragment loginFragment = new LoginFragment(false);
        loginFragment.setIsCHTSMSLogin(isCHTSMSLogin);
        loginFragment.setIsChildFragmentOfSSO(false);
        return loginFragment;
    }

    private void setIsShowWeiboPage(boolean isShowWeiboPage) {
        mIsShowWeiboPage = isShowWeiboPage;
    }

    private void setIsCHTSMSLogin(boolean isCHTSMSLogin) {
        mIsCHTSMSLogin = isCHTSMSLogin;
    }

    public void setIsEDULogin(boolean isEDULogin) {
        mIsEDULogin = isEDULogin;
    }

    public void setIsChildFragmentOfSSO(boolean isChildFragmentOfSSO) {
        mIsChildFragmentOfSSO = isChildFragmentOfSSO;
    }

    private void setLoadNoCache(boolean isSetLoadNoCache) {
        mIsSetLoadNoCache = isSetLoadNoCache;
    }

    public void setShowCookieNotified(boolean showNotified) {
        showCookieNotified = showNotified;
    }

    /**
     * postFeedLogin receives the type found from the URLs. The third-party and OTP failure dialogs
     * print its name in their titles.
     */
    public enum LoginType {CHT, FACEBOOK, GOOGLE, B2C, APPLE}

    /**
     * Replaces cookieList with the WebView cookies for strUrl, split on ";" with each raw pair
     * kept. "a=1; b=2" becomes "a=1" and " b=2", leading space included. Only the names are
     * logged.
     */
    private void getCookie(String strUrl) {
        LogUtil.d(TAG, "dumpCookie ====> URL:" + strUrl);
        String cookieStr = CookieManager.getInstance().getCookie(strUrl);
        cookieList.clear();
        if (cookieStr != null) {
            for (String cookie : cookieStr.split(";")) {
                String[] cookieNode = cookie.split("=");
                LogUtil.d(TAG, "dumpCookie ====> Cookie Name: " + cookieNode[0]);
                cookieList.add(cookie);
            }
        }
    }

    /**
     * Writes every pair saved by getCookie back onto strUrl. flush() then writes them from memory
     * to storage.
     */
    private void setCookie(String strUrl) {
        LogUtil.d(TAG, "dumpCookie ====> URL:" + strUrl);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        for (int i = 0; i < cookieList.size(); i++) {
            CookieManager.getInstance().setCookie(strUrl, cookieList.get(i));
        }
        cookieManager.flush();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Read before any new login, so the token belongs to the previous user.
        // executeLoginSuccess later clears that token through logoutRequestParam.
        UserPreferencesManager.MissionToken missionToken = UserPreferencesManager
                .getInstance().getMissionAuthToken(SystemManager.getInstance().getCurrentUser());
        if (missionToken != null) {
            logoutRequestParam = new MissionTokenLogoutRequestParam(
                    missionToken.getX_CSRF_TOKEN(), missionToken.getX_AUTH_TOKEN());
        }

        File sdCard = Environment.getExternalStorageDirectory();
        logFile = new File(sdCard, "URL_Log_" + System.currentTimeMillis() + ".txt");

        mHandler = new Handler(Looper.getMainLooper());

        // Inflated without a parent, so the root's layout params are not taken from the container.
        View v = inflater.inflate(R.layout.activity_web_login, null);
        // Returning true consumes every touch on the root, so taps on empty areas don't reach
        // views behind this fragment.
        v.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        // 設定title名稱
        TextView txTitle = (TextView) v.findViewById(R.id.fragment_header_title);
        txTitle.setText("登入");

        final LinearLayout btGoBack = (LinearLayout) v.findViewById(R.id.btGoBack);
        // The back button is hidden on pads except one model check, where it stays visible.
        if (SystemManager.getInstance().isPad() && !SystemManager.getInstance().isASUS_CZ1000()) {
            btGoBack.setVisibility(View.INVISIBLE);
        } else {
            btGoBack.setVisibility(View.VISIBLE);
        }
        btGoBack.setOnClickListener(this);

        // Guard so this instance registers only one receiver. onDestroy unregisters it and sets
        // the field back to null.
        if (mReceiver == null) {
            mReceiver = new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {
                    // Assumes every broadcast carries extras with a "ticket" long. A missing extra
                    // reads as 0, which matches neither ticket while both are -1 or positive.
                    long ticket = intent.getExtras().getLong("ticket");

                    // Upgrade result. Success and every failure alike go on to the package sync,
                    // so a failed upgrade still lets the login finish.
                    if (upgradeTicket == ticket) {
                        RequestEvent.PisPostUserUpgrade event =
                                (RequestEvent.PisPostUserUpgrade) intent
                                        .getExtras().getSerializable("event");
                        LogUtil.v(LOGTAG, "upgradeTicket:" + pkgTicket);

                        SystemManager.dbgLog(TAG, "同步 PisPostUserUpgrade > event > " + event);

                        switch (event) {
                            case SUCCEED: {
                                syncUserPackageInfo();
                            }
                            break;
                            case SESSION_FAIL:
                            case TIMEOUT:
                            case ERROR:
                                // 先以能讓功能繼續使用為主
                                syncUserPackageInfo();
                                break;
                            default:
                                break;
                        }
                        // Stops here so the same broadcast is not also checked against pkgTicket.
                        return;
                    }

                    // Package sync result, the last server step. Success finishes the login and
                    // shows the success dialog; session failure, timeout or error go to loginFail.
                    if (pkgTicket == ticket) {
                        RequestEvent.GetMRPackageList event = (RequestEvent.GetMRPackageList) intent
                                .getExtras().getSerializable("event");
                        LogUtil.v(LOGTAG, "pkg Ticket:" + pkgTicket);

                        SystemManager.dbgLog(TAG, "同步 GetMRPackageList > event > " + event);

                        switch (event) {
                            case SUCCEED: {
                                SystemManager.dbgLog(TAG, "轉圈圈結束");
                                onLoginSuccess();
                                dismissDialog(DLG_LOGIN_LOADING);
                                showDialog(DLG_LOGIN_SUCCESS);
                                isFinishLogin = true;
                                // Set before any exit can happen, so onStop no longer logs the
                                // user out.
                                mIsLoginSuccess = true;

                                //Firebase 設定UserID
                               HBApplication.setFirebaseUserID();

                                clearCache(webView);
                            }
                            break;
                            case SESSION_FAIL:
                            case TIMEOUT:
                            case ERROR:
                                loginFail();
                                return;
                            default:
                                break;
                        }
                    }

                }
            };

            // One receiver is registered for both request types. onReceive tells them apart only
            // by ticket, never by action.
            IntentFilter upgradeFilter = new IntentFilter(RequestType.GET_MR_PACKAGE_LIST.toString());
            CommunicationsManager.getInstance().registerReceiver(mReceiver, upgradeFilter);
            IntentFilter pkgFilter = new IntentFilter(RequestType.PIS_POST_USER_UPGRADE.toString());
            CommunicationsManager.getInstance().registerReceiver(mReceiver, pkgFilter);
        }
        rlCookies = (LinearLayout) v.findViewById(R.id.rlCookies);
        txCookies = (TextView) v.findViewById(R.id.txCookies);
        txCookies.setText(Html.fromHtml("我們紀錄cookie資訊以優化您的使用體驗。\n若您繼續瀏覽即表示同意我們使用cookies。\n更多資訊請閱覽我們的<a href='https://www.ebookstore.example/Homes/action/1/1245'>隱私權保護政策。</a>"));
        txCookies.setMovementMethod(LinkMovementMethod.getInstance());

        boolean notified = UserPreferencesManager.getInstance().getShowWebViewCookiesNotified();
        // Hidden unless the banner was requested and not yet acknowledged. Once the preference is
        // true the banner never shows again.
        if (!showCookieNotified || notified)
            rlCookies.setVisibility(View.GONE);
        // Acts only on release. It hides the banner, stores the acknowledgment and sends a click
        // log with the earlier mission token, or empty strings without one. Returning false lets
        // the link movement method still open the policy link.
        txCookies.setOnTouchListener((view, event) -> {
            if (event.getAction() == android.view.MotionEvent.ACTION_UP) {
                rlCookies.setVisibility(View.GONE);
                UserPreferencesManager.getInstance().setShowWebViewCookiesNotified(true);

                String token = "";
                String tokenHamibook = "";
                if (missionToken != null) {
                    token = missionToken.getX_CSRF_TOKEN();
                    tokenHamibook = missionToken.getX_AUTH_TOKEN();
                }
                String UUID = SystemManager.getInstance().getIMEI();
                String userAgent = SystemManager.getInstance().getUserAgent();
                CookieClickLogRequestParam requestParam = new CookieClickLogRequestParam(token, tokenHamibook, UUID, userAgent, "");
                SyncDataLogic.getInstance().sendCookieClickLogV5(requestParam);
            }
            return false;
        });

        // Runs for every touch event of a gesture, not only release, and returns true to consume
        // it. Each call sends its own click log.
        rlCookies.setOnTouchListener((view, event) -> {
            rlCookies.setVisibility(View.GONE);
            UserPreferencesManager.getInstance().setShowWebViewCookiesNotified(true);

            String token = "";
            String tokenHamibook = "";
            if (missionToken != null) {
                token = missionToken.getX_CSRF_TOKEN();
                tokenHamibook = missionToken.getX_AUTH_TOKEN();
            }
            String UUID = SystemManager.getInstance().getIMEI();
            String userAgent = SystemManager.getInstance().getUserAgent();
            CookieClickLogRequestParam requestParam = new CookieClickLogRequestParam(token, tokenHamibook, UUID, userAgent, "");
            SyncDataLogic.getInstance().sendCookieClickLogV5(requestParam);
            return true;
        });


        rlCookies.setOnClickListener((view) -> {
            rlCookies.setVisibility(View.GONE);
            UserPreferencesManager.getInstance().setShowWebViewCookiesNotified(true);
        });

        webView = v.findViewById(R.id.act_web_login_activity_webview);
        webView.getSettings().setJavaScriptEnabled(true);
        // Clears earlier web data before the first load, so an old session cookie can't sign the
        // page in silently.
        if (mIsNeedClearCache)
            clearCache(webView);
        if (mIsSetLoadNoCache)
            webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

        //关闭账号页密码保存提示框
        webView.getSettings().setSavePassword(false);
        // Focus is requested so text fields in the page can take keyboard input; the listener
        // below requests it again on each down or up event.
        webView.requestFocus(View.FOCUS_DOWN);
        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_UP:
                        if (!v.hasFocus()) {
                            v.requestFocus();
                        }
                        break;
                }
                // Returns false so the WebView still handles the touch itself.
                return false;
            }
        });

        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new LoginFragmentWebViewClient() {

            // Chosen from the first URL that matches a marker and never reset, so later pages keep
            // that type. It controls QR handling, the LBS hand-off and the text of the failure
            // dialogs.
            private LoginType mType;

            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest request) {
                // Lowercased first, so the match ignores case. Store action pages marked
                // "gotowebview" open through an external VIEW intent; returning true stops the
                // WebView from loading them.
                String url = request.getUrl().toString().toLowerCase();
                if (url.contains("www.ebookstore.example/homes/action") && url.contains("gotowebview")) {
                    Intent intent = new Intent();
                    intent.setAction("android.intent.action.VIEW");
                    intent.setData(request.getUrl());
                    startActivity(intent);
                    return true;
                }
                return super.shouldOverrideUrlLoading(webView, request);
            }

            @Override
            public void onLoadResource(WebView view, String url) {
                LogUtil.v(TAG, "onLoadResource " + url);
                super.onLoadResource(view, url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                LogUtil.v(TAG, "onPageFinished " + url);

                super.onPageFinished(view, url);
                // A finish URL leaves the spinner up because processLogin goes on with the server
                // call; pages of any other kind end it.
                if (!url.contains(LOGIN_FINISH_URL)) {
                    dismissDialog(DLG_LOGIN_LOADING);
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                LogUtil.v(TAG, "onPageStarted " + url);
                CookieManager.getInstance().flush();
                // Shown at every page start. The tag check in showDialog keeps a second spinner
                // from being added while one is up.
                showDialog(DLG_LOGIN_LOADING);

                // Markers are tested in a fixed order with case-sensitive contains, and the first
                // match wins. A URL holding both FB_LOGIN_URL and CHT_LOGIN_URL text gets the FB
                // type, and no later URL can change it.
                if (url.contains(FB_LOGIN_URL) && mType == null) {
                    mType = LoginType.FACEBOOK;
                } else if (url.contains(GOOGLE_PLUS_LOGIN_URL) && mType == null) {
                    mType = LoginType.GOOGLE;
                } else if (url.contains(CHT_LOGIN_URL) && mType == null) {
                    mType = LoginType.CHT;
                } else if (url.contains(EDU_LOGIN_URL) && mType == null) {
                    mType = LoginType.B2C;
                }
                if (mType == LoginType.B2C) {
                    // 如果是 QRCode 登入
                    if (url.contains(QRCODE_LOGIN_URL)) {
                        // Stops the scan page and starts the ZXing scanner from this fragment, so
                        // the result comes back to onActivityResult.
                        view.stopLoading();
                        IntentIntegrator.forSupportFragment(LoginFragment.this).initiateScan();
                        requireActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                    } else if (url.contains(QRCODE_GOBACK_URL)) {
                        // 結束當前頁面
                        requireActivity().onBackPressed();
                    }
                }

                // 如果沒有結束旗標但卻是判斷是否需要進行轉圈圈動作
                if (url.contains(LOGIN_FINISH_URL) || url.contains(LOGIN_TPU_FINISH_URL)) {
                    // Picks the marker found, so the result-code tests below search for marker +
                    // "resultCode=" + code.
                    String redirectUrl = url.contains(LOGIN_FINISH_URL) ? LOGIN_FINISH_URL : LOGIN_TPU_FINISH_URL;
                    // The finish page is never shown; the outcome comes only from its URL.
                    view.stopLoading();

                    if (url.contains(redirectUrl + RESULT_CODE + PARAMETER_ERROR)) {// 登入失敗
                        dismissDialog(DLG_LOGIN_LOADING);
                        showDialog(DLG_PARAMETER_ERROR);
                    } else if (url.contains(redirectUrl + RESULT_CODE + LOGIN_SUCCESS)) {// 登入成功
                        // 先 logout 體驗會員
                        if (PersonalLogic.getInstance().isLogin()
                                && PersonalLogic.getInstance().isExperience()) {
                            PersonalLogic.getInstance().logout();
                        }

                        // Passes the whole finish URL on to the server login. The blank page then
                        // clears the view while onLoginDone waits for the answer.
                        processLogin(url, mType);
                        webView.loadUrl("about:blank");
                    } else if (url.contains(redirectUrl + RESULT_CODE + THIRD_PARTY_FAILURE)) {

                        dismissDialog(DLG_LOGIN_LOADING);
                        showDialog(DLG_THIRD_PARTY_FAILURE, mType);

                    } else if (url.contains(redirectUrl + RESULT_CODE + OTP_DELIVER_FAILURE)) {

                        dismissDialog(DLG_LOGIN_LOADING);
                        showDialog(DLG_OTP_DELIVER_FAILURE, mType);

                    } else if (url.contains(redirectUrl + RESULT_CODE + OTP_AUTH_FAILURE)) {

                        dismissDialog(DLG_LOGIN_LOADING);
                        showDialog(DLG_OTP_AUTH_FAILURE, mType);

                    } else if (url.contains(redirectUrl + RESULT_CODE + DEVICE_LIMIT)) {

                        dismissDialog(DLG_LOGIN_LOADING);
                        showDialog(DLG_DEVICE_LIMIT);
                    } else {
                        // unknown result code
                        dismissDialog(DLG_LOGIN_LOADING);
                        showDialog(DLG_UNKNOWN_CODE);
                        LogUtil.e(TAG, "unknown result code:" + url);
                    }
                }

                // QRCode 掃描頁改載入空白頁
                if (url.endsWith(QRCODE_LOGIN_URL)) {
                    webView.loadUrl("about:blank");
                }

                if (mIsOwnRegister) {
                    if (url.contains(REGISTER_DONE_URL)) {
                        Toast.makeText(getActivity(), "註冊成功", Toast.LENGTH_LONG).show();
                        view.stopLoading();
                        exitPage();
                    }
                }

                // LBS 到書店, 回到書店下一頁
                if (mType == LoginType.B2C && url.contains(LBS_SERVICE_SITES_INFO)) {
                    SystemManager.getInstance().gotoBookStore(getActivity(), url, "");
                    view.stopLoading();
                }

                super.onPageStarted(view, url, favicon);
            }

        });

        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message,
                                     final JsResult result) {
                return super.onJsAlert(view, url, message, result);
            }

            // Returning true means the app will resolve the JsResult itself. Each button resolves
            // it once: left cancels, right confirms. The dialog takes the page's message as its
            // title text.
            @Override
            public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
                new CustomAlertDialogBuilder(getActivity(), R.style.ShelfBookInfoDialog, message,
                        getActivity().getString(R.string.reader_button_no), getActivity().getString(R.string.reader_button_ok),
                        new CustomAlertDialogBuilder.CustomAlertDialogListener() {

                            @Override
                            public void onRightBtnOnClick() {
                                result.confirm();
                            }

                            @Override
                            public void onLeftBtnOnClick() {
                                result.cancel();
                            }
                        }).show();
                return true;
            }

            @Override
            public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
                return super.onJsPrompt(view, url, message, defaultValue, result);
            }
        });

        return v;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        appUpdateState = SyncDataLogic.getInstance().getAPPUpdateStatus(SystemManager
                .getInstance().getCurrentUser());

        // Stops running tasks before the login, then records who was logged in so
        // executeLoginSuccess can compare.
        HamiBookTaskLogic.getInstance().stopAllTask();
        mBefore_IsLogin = PersonalLogic.getInstance().isLogin();
        mBefore_UserId = SystemManager.getInstance().getCurrentUser();

        String model = SystemManager.getInstance().getModel();
        String brand = SystemManager.getInstance().getBrand();
        String version = SystemManager.getInstance().getOSVersion();

        // Ids from an earlier experience login, sent as the last two format arguments. onLoginDone
        // resets them to empty strings for accounts that are not experience accounts.
        String branchId = UserPreferencesManager.getInstance().getExperienceBranchID();
        String runId = UserPreferencesManager.getInstance().getExperienceRunID();

        // load登入頁
        String loginUrl = "";

        // An explicit URL is used as given, with none of the device, IP or mode parameters below
        // added.
        if (mUrl != null && mUrl.length() > 0) {
            loginUrl = mUrl;
        } else {
            if (mIsNeedClearCache) {
                String ppg3 = "";
                // The pass3g flag is added only for the SSO child with auto 3G login. Without a
                // cache clear, the stored session key is sent instead of that flag.
                if (mIsChildFragmentOfSSO && UserPreferencesManager.getInstance().getAuto3GLogin()) {
                    ppg3 = "&pass3g=1";
                }
                // Format arguments, in order: DEVICE, UUID, brand, model, version, runId,
                // branchId.
                loginUrl = String.format(FeedApiURL.GetLoginFromWeb(), DEVICE, UUID, brand, model, version, runId, branchId)
                        + ppg3;
            } else {
                loginUrl = String.format(FeedApiURL.GetLoginFromWeb(), DEVICE, UUID, brand, model, version, runId, branchId)
                        + "&sessionKey="
                        + UserPreferencesManager.getInstance().getSessionId();
            }
            loginUrl += "&App=" + getString(R.string.app_webview_scheme_txt);

            // IP is appended only when known and non-empty.
            String ip = NetworkUtil.getLocalIpAddress();
            if (ip != null && ip.length() > 0) {
                loginUrl += "&ip=" + ip;
            }
            if (mIsCHTSMSLogin) {
                //把短信登录置为1
                loginUrl += "&passsms=1";
            }
        }

        LogUtil.v("", "loginUrl=" + loginUrl);
        // As an SSO child without auto 3G login, nothing is loaded here.
        if (!mIsChildFragmentOfSSO ||
                UserPreferencesManager.getInstance().getAuto3GLogin()) {
            webView.loadUrl(loginUrl);
        }

        // The overlay warning shows 1.5 s later. Removing the runnable first leaves only one
        // pending post if the view is rebuilt.
        if (MainActivityV5.screenOverlayWarningNotifyObj.isShowWarning()) {
            MainActivityV5.getHandler().removeCallbacks(mShowOverlayDialogRunnable);
            MainActivityV5.getHandler().postDelayed(mShowOverlayDialogRunnable, 1500);
        }
    }

    private final Runnable mShowOverlayDialogRunnable = new Runnable() {
        @Override
        public void run() {
            // The run is delayed, so it checks that the activity is still alive and the fragment
            // still attached before touching the fragment manager.
            if (mActivity != null && !mActivity.isFinishing()) {
                if (!isAdded()) {
                    return;
                }

                KollectDialogFragment kollectDialogFragment;
                // 先檢查是否有KollectDialog已經顯示
                Fragment dialogFragment = requireActivity().getSupportFragmentManager()
                        .findFragmentByTag("KollectDialogFragment");
                if (dialogFragment == null) {
                    kollectDialogFragment = KollectDialogFragment.newInstance(KollectDialogFragment.STYLE_NO_FRAME,
                            R.style.KollectDialog);
                    kollectDialogFragment.setCancelable(false);
                    kollectDialogFragment
                            .setTitle(
                                    mActivity.getString(
                                            SystemManager.getInstance().isPad() ?
                                                    R.string.overlays_detected_warning_pad :
                                                    R.string.overlays_detected_warning_phone
                                    )
                            );
                    kollectDialogFragment
                            .setLeftButton(
                                    mActivity.getString(
                                            R.string.overlays_detected_warning_left_btn),
                                    v -> {
                                        // The left button also clears the shared MainActivityV5
                                        // flag before dismissing; the right button only dismisses.
                                        MainActivityV5.showScreenOverlaysWarningFlag = false;
                                        kollectDialogFragment.dismiss();
                                    });
                    kollectDialogFragment
                            .setRightButton(
                                    mActivity.getString(
                                            R.string.overlays_detected_warning_right_btn),
                                    v -> {
                                        kollectDialogFragment.dismiss();
                                    });

                    // show() throws IllegalStateException once the activity state is saved. The
                    // fallback adds the dialog with commitAllowingStateLoss.
                    try {
                        kollectDialogFragment
                                .show(requireActivity().getSupportFragmentManager(),
                                        "KollectDialogFragment");
                    } catch (IllegalStateException e) {
                        requireActivity().getSupportFragmentManager()
                                .beginTransaction()
                                .add(kollectDialogFragment,
                                        "KollectDialogFragment")
                                .commitAllowingStateLoss();
                    }
                }
            }
        }
    };


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        if (result != null) {
            String contents = result.getContents();
            if (contents == null) {
                LogUtil.d(TAG, "Contents == null");
                return;
            }
            LogUtil.d(TAG, "Contents == " + contents);

            String model = SystemManager.getInstance().getModel();
            String brand = SystemManager.getInstance().getBrand();
            String version = SystemManager.getInstance().getOSVersion();
            // 取得GPS資訊
            String location = "";
            // Sent as "latitude,longitude", or as an empty string when no location is available.
            Location ki = LocationUtil.getInstance().showLocation();

            if (ki != null) {
                location = ki.getLatitude() + "," + ki.getLongitude();
            }

            // 取得 code
            String code = "ERROR";
            if (contents.contains("/LBS/qr/"))
                code = contents.split("/LBS/qr/", -1)[1];
            else if (contents.contains("/lbs/qr/"))
                code = contents.split("/lbs/qr/", -1)[1];


            // 登入
            String loginUrl = String.format(
                    FeedApiURL.GetLBSLoginFromQrcode(),
                    DEVICE, UUID, brand, model,
                    version, location, code
            );
            loginUrl += "&App=" + getString(R.string.app_webview_scheme_txt);
            LogUtil.v(TAG, "loginUrl=" + loginUrl);
            webView.loadUrl(loginUrl);

            // Stored on the public ga_ fields and then logged as one Firebase event with the
            // scanned code as its label.
            ga_category = getString(R.string.category_lbs_qrcode);
            ga_action = getString(R.string.action_lbs_qrcode_scan);
            ga_label = code;

            HBApplication.setFirebaseLogEvent(ga_category, ga_action, ga_label, "");
        }

    }

    /**
     * Called by the receiver after the package sync succeeds. It starts push messages, saves the
     * default package, then starts three background requests. Their errors are only printed and
     * are never retried.
     */
    private void onLoginSuccess() {
        PersonalLogic.getInstance().startReceivePushListMsg();

        String account = UserPreferencesManager.getInstance().getAccount();
        try {
            account = URLDecoder.decode(account, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        String userMail = UserPreferencesManager.getInstance().getEmail();
        try {
            userMail = URLDecoder.decode(userMail, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        String userId = SystemManager.getInstance().getCurrentUser();
        ShePair shePair = BookShelfLogic.getInstance().getDefaultPackage();
        // The default package pair is assumed non-null. An empty id saves nothing, so the user's
        // last selection stays.
        String pkgId = shePair.first;
        String pkgVersion = shePair.second;

        //Inner logged user, always show default package
        if (!pkgId.isEmpty()) {
            UserPreferencesManager.getInstance().saveUserLastSelectedPkg(pkgId, pkgVersion);
        }

        // 初始要主動 sync 會員資訊
        UserPreferencesManager.getInstance().saveBookListVersion(userId, "");
        String sessionId = UserPreferencesManager.getInstance().getSessionId();
        String uuId = SyncDataLogic.getInstance().getLoginDeviceParam();
        String pkgTypeId = UserPreferencesManager.getInstance().getVipArticleLastSelectedTypeId();
        GetFullBookListRequest getFullBookListRequest
                = new GetFullBookListRequest(Request.generateRequestId(GetFullBookListRequest.class, true),
                sessionId, userId, uuId, pkgTypeId, false, false);

        new Thread(() -> {
            try {
                getFullBookListRequest.execute();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }).start();

        // Experience members skip the book list. Others request the range "0" to "999999" and save
        // that limit only if the HTTP call reports success.
        if (!PersonalLogic.getInstance().isExperience()) {
            GetBookListRequestV5 getBookListRequest
                    = new GetBookListRequestV5(Request.generateRequestId(GetBookListRequestV5.class, true),
                    userId, sessionId, "0", "999999", "", "0", "0", "");
            new Thread(() -> {
                try {
                    if (getBookListRequest.executeHttp()) {
                        UserPreferencesManager.getInstance().setPrefGetBooksTimeLimit(userId, "0", "999999");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }).start();
        }
        GetHamikoInfoRequest getHamikoInfoRequest = null;

        String hamikoToken = PersonalLogic.getInstance().getHamikoServiceToken(userId, sessionId);
        getHamikoInfoRequest =
                new GetHamikoInfoRequest(
                        Request.generateRequestId(GetHamikoInfoRequest.class, true),
                        userId,
                        hamikoToken
                );
        GetHamikoInfoRequest finalGetHamikoInfoRequest = getHamikoInfoRequest;
        new Thread(() -> {
            try {
                finalGetHamikoInfoRequest.executeHttp();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }).start();

        // A content-provider update with no values; BookMutliCmdProvider treats the URI as a
        // command to fetch recommended books.
        HBApplication.getAppContext().getContentResolver().update(BookMutliCmdProvider.URI_GetRecommendBook, null, null, null);
    }


    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registers only mEventBusHandler. Otto does not queue events, so a login result posted
        // while the fragment is stopped is lost.
        BusProvider.getInstance().register(mEventBusHandler);
    }

    @Override
    public void onStop() {
        super.onStop();

        // 避免登入但未結束時,即登出
        if (!mIsChildFragmentOfSSO && !mIsLoginSuccess && !mIsOwnRegister) {
            PersonalLogic.getInstance().logout();
        }

        BusProvider.getInstance().unregister(mEventBusHandler);
    }


    @Override
    public void onDestroy() {
        // A page that WebLoginActivity removes before its view is made, as it replaces the one
        // restored after a recreation, has no web view to clear.
        if (webView != null) {
            clearCache(webView);
        }

        CommunicationsManager.getInstance().unRegisterReceiver(mReceiver);

        mReceiver = null;
        super.onDestroy();

    }

    /**
     * Wipes this view's cache, form data, history and SSL choices. CookieManager, WebStorage and
     * WebViewDatabase are process-wide, so every WebView in the app loses cookies, storage and
     * saved passwords too.
     */
    protected void clearCache(WebView view) {
        view.clearCache(true);

        // Clears the user's autocomplete history for this WebView.
        view.clearFormData();

        view.clearHistory();

        view.clearSslPreferences();

        view.clearMatches();

        CookieManager.getInstance().removeAllCookies(null);

        WebStorage.getInstance().deleteAllData();

        WebViewDatabase webViewDatabase = WebViewDatabase.getInstance(getContext());
        webViewDatabase.clearFormData();
        webViewDatabase.clearUsernamePassword();
        webViewDatabase.clearHttpAuthUsernamePassword();

        FileUtil.clearWebViewCachesCustom(getContext());
    }

    /**
     * Maps the answer to a state. With requestResultCode 0, resultCode "0" gives DLG_LOGIN_LOADING
     * (go on syncing), "2" gives DLG_DEVICE_LIMIT, and anything else stays DLG_LOGIN_FAIL. An
     * exception before the end of the "0" branch also leaves DLG_LOGIN_FAIL.
     */
    public void onLoginDone(RequestEventPostLoginDone postLoginDone) {
        boolean oldLogin = BookLogic.getInstance().getOldLogin();

        int state = DLG_LOGIN_FAIL;
        if (postLoginDone.getRequestResultCode() == 0) {
            UserPreferencesManager.getInstance().saveDataArGuidedTour(
                    postLoginDone.getBn_logo(),
                    postLoginDone.getAr_service_check(),
                    postLoginDone.getAr_service_url()
            );
            try {
                if (postLoginDone.getExperience() != null) {
                    SystemManager.dbgLog(TAG, "首登");

                    // 首登
                    if (postLoginDone.getExperience().getResultCode().equals("000")) {
                        firstTimeLoginMsg = postLoginDone.getExperience().getMessage();
                    } else {
                        firstTimeLoginMsg = postLoginDone.getExperience().getMessage()
                                + " (" + postLoginDone.getExperience().getResultCode() + ")";
                    }

                } else {
                    SystemManager.dbgLog(TAG, "非首登");
                }

                if ("2".equals(postLoginDone.getResultCode())) {
                    state = DLG_DEVICE_LIMIT;

                } else if ("0".equals(postLoginDone.getResultCode())) {
                    // With an old-style login, tpaId comes from the msisdn prefix: 2, 3 or 5 for
                    // the three prefixes, 0 otherwise. In the other branch tpaId stays 0, so the
                    // book-club flag there depends only on is_bookclub_activate.
                    int tpaId = 0;
                    if (oldLogin) {
                        String msisdn = postLoginDone.getMsisdn();
                        if (msisdn.startsWith("(Facebook)")) {
                            tpaId = 2;
                        } else if (msisdn.startsWith("(Google)")) {
                            tpaId = 3;
                        } else if (msisdn.startsWith("(CHT)")) {
                            tpaId = 5;
                        }
                        UserPreferencesManager.getInstance().saveData(
                                msisdn, postLoginDone.getSessionKey(), "",
                                "", msisdn, tpaId);
                    } else {
                        UserPreferencesManager.getInstance().saveData(
                                postLoginDone.getUser_id(), postLoginDone.getSessionKey(),
                                "", "", postLoginDone.getAccount(), postLoginDone.getTpa_id(),
                                postLoginDone.getMsisdn(), postLoginDone.getChtsn(), postLoginDone.getSubno());

                        // tpa_id 6 marks an experience account. Other accounts have every
                        // experience field reset to an empty string, so no stale branch or run id
                        // reaches the next login URL.
                        boolean isExp = postLoginDone.getTpa_id() == 6;
                        // 設定體驗截止日
                        UserPreferencesManager.getInstance().setExperienceDeadline(isExp ? postLoginDone.getExpires() : "");
                        UserPreferencesManager.getInstance().setExperienceBranchID(isExp ? postLoginDone.getBranch_id() : "");
                        UserPreferencesManager.getInstance().setExperienceRunID(isExp ? postLoginDone.getRun_id() : "");
                        UserPreferencesManager.getInstance().setExperienceUseType(isExp ? postLoginDone.getUse_type() : "");
                        UserPreferencesManager.getInstance().setExperienceCompanyID(isExp ? postLoginDone.getCompany_id() : "");
                        UserPreferencesManager.getInstance().setExperienceUnitCode(isExp ? postLoginDone.getUnit_code() : "");

                        String isClearBook = postLoginDone.getIs_clear_book();
                        UserPreferencesManager.getInstance().setPrefIsClearBook(isClearBook);

                        String isUpdateBook4_0 = postLoginDone.getIs_update_book40();
                        UserPreferencesManager.getInstance().setPrefIsUpdateBook40(isUpdateBook4_0);

                        String is423Contest = postLoginDone.getIs_423_contest();
                        UserPreferencesManager.getInstance().setPrefIs423Contest(is423Contest);
                        // A missing value or "0" turns the quest popup off; other values leave the
                        // preference as it was.
                        if (is423Contest == null || is423Contest.equalsIgnoreCase("0")) {
                            UserPreferencesManager.getInstance().setPrefIs423QuestNotifyDialogPopup(false);
                        }

                        // 體驗帳號啟動LBS，提醒登入成功LBS開啟
                        if (isExp) {
                            // The toast goes through runOnUiThread because this handler may run
                            // off the UI thread. The stored ids serve onLBSLoginSuccess later.
                            mIsLbsLogin = true;
                            requireActivity().runOnUiThread(() -> Toast.makeText(getActivity(), getString(R.string.experience_toast_lbs_enable), Toast.LENGTH_LONG).show());
                            mUserId = postLoginDone.getUser_id();
                            mBranchId = postLoginDone.getBranch_id();
                        }

                        boolean isPrivacyConfirn = postLoginDone.isPrivacy_confirm();
                        UserPreferencesManager.getInstance().setPrefIsPrivacyConfirm(isPrivacyConfirn);

                        int isChatBotActivate = postLoginDone.getIs_chatbot_activate();
                        UserPreferencesManager.getInstance().setPrefChatBotActivate(postLoginDone.getUser_id(), isChatBotActivate == 1);

                        int isBookClubActivate = postLoginDone.getIs_bookclub_activate();
                        UserPreferencesManager.getInstance().setPrefIsBookClubActivate(postLoginDone.getUser_id(), isBookClubActivate == 1 || tpaId != 0);

                    }

                    // A new account with no article categories takes the guest's selection.
                    if (UserPreferencesManager.getInstance().getSelectedArticleCategory().size() == 0) {
                        UserPreferencesManager.getInstance().copyGuestSelectedArticleCategory();
                    }

                    state = DLG_LOGIN_LOADING;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (state == DLG_LOGIN_LOADING) {
            HamiBookTaskLogic.getInstance().stopAllTask();
            String userId = SystemManager.getInstance().getCurrentUser();
            // Register mode, old-style logins and users already upgraded go straight to the
            // package sync. Otherwise the upgrade runs first, and the receiver starts the package
            // sync when it finishes.
            if (mIsOwnRegister || oldLogin ||
                    UserPreferencesManager.getInstance().getPisUpgradeSuccess(userId)) {
                syncUserPackageInfo();

            } else {
                // The upgrade id is the user's TPA value followed by the email, joined with no
                // separator.
                String uid = SystemManager.getInstance().getCurrentUserTPA() +
                        SystemManager.getInstance().getCurrentUserEmail();

                SystemManager.dbgLog(TAG, "繼續轉圈圈，同步 pisPostUserUpgrade > oldAccount > " + uid);

                upgradeTicket = SyncDataLogic.getInstance().pisPostUserUpgrade(uid);
            }
        } else {
            try {
                // Failure dialogs go through the main handler. If the view was never created,
                // mHandler is null and nothing is shown.
                if (mHandler != null) {
                    final int result = state;
                    mHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            dismissDialog(DLG_LOGIN_LOADING);
                            showDialog(result);
                        }
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
            }


        }
    }

    /**
     * Set by an experience login. The success dialog then posts LBSLoginSuccessEvent.
     */
    private boolean mIsLbsLogin = false;    //LBS登入成功，接下來要啟動LBS
    private String firstTimeLoginMsg = "";

    /**
     * Reloads the current user id and requests company AR data only when both it and mBranchId are
     * non-empty; mBranchId is set only by an experience login in this fragment.
     */
    public void onLBSLoginSuccess(LBSLoginSuccessEvent lbsLoginSuccessEvent) {
        mUserId = SystemManager.getInstance().getCurrentUser();
        if (mUserId != null && mBranchId != null && !mUserId.equals("") && !mBranchId.equals("")) {
            getCompanyArData(mUserId, mBranchId);
        }
    }

    /**
     * The spinner stays up until onLoginDone or the receiver dismisses it.
     */
    private void processLogin(String url, LoginType type) {
        showDialog(DLG_LOGIN_LOADING);
        CommunicationLogic.getInstance().postFeedLogin(url, type);
    }

    /**
     * Saves the ticket that the receiver matches; that broadcast decides whether the login
     * succeeds or fails. The push token upload starts at the same time, without waiting.
     */
    private void syncUserPackageInfo() {
        String userId = SystemManager.getInstance().getCurrentUser();
        SystemManager.dbgLog(TAG, "繼續轉圈圈，同步 syncUserPackageInfo > user id > " + userId);

        pkgTicket = SyncDataLogic.getInstance().syncUserPackageInfo(userId);

        // 上傳 tokenId
        SyncDataLogic.getInstance().uploadGCMToken();
    }

    /**
     * Returns false and sends nothing when the user has no mission token; otherwise it only queues
     * the request, so true does not mean the data arrived.
     */
    private boolean getCompanyArData(String userId, String branchId) {
        UserPreferencesManager.MissionToken missionToken = UserPreferencesManager
                .getInstance().getMissionAuthToken(userId);
        if (missionToken == null) {
            return false;
        }

        GetCompanyArDataRequestParam requestParam =
                new GetCompanyArDataRequestParam(
                        missionToken.getX_CSRF_TOKEN(),
                        missionToken.getX_AUTH_TOKEN(),
                        branchId);

        SyncDataLogic.getInstance().getCompanyArData(requestParam);

        return true;
    }

    private void loginFail() {
        SystemManager.dbgLog(TAG, "轉圈圈結束");
        dismissDialog(DLG_LOGIN_LOADING);
        showDialog(DLG_LOGIN_FAIL);
        // Clears web data so the next attempt starts with no session.
        clearCache(webView);
    }

    /**
     * With dialogs turned off, the state goes straight to executeLoginSuccess. It ignores
     * DLG_LOGIN_LOADING and logs out for failure states.
     */
    private void showDialog(int type) {
        if (mIsNeedShowDialog)
            showDialog(type, null);
        else
            executeLoginSuccess(type);
    }

    /**
     * Does nothing without an activity, or when a dialog with the same TAG + type tag already
     * exists. A new progress dialog is made on every call; cancelling it leaves the page.
     */
    private void showDialog(int type, LoginType loginType) {
        if (getActivity() == null) {
            return;
        }

        // 先檢查是否已有同一對話框顯示
        Fragment dialogFragment = getChildFragmentManager().findFragmentByTag(TAG + type);
        if (dialogFragment != null) {
            return;
        }
        final KollectDialogFragment finalDialogFragment = KollectDialogFragment.newInstance(KollectDialogFragment.STYLE_NO_FRAME,
                R.style.KollectDialog);
        progressDialogFragment = new ProgressDialogFragment(true);
        progressDialogFragment.setListener(new ProgressDialogFragment.ProgressDialogListener() {
            @Override
            public void onCancel() {
                exitPage();
            }
        });
        try {
            switch (type) {
                // Each failure dialog can't be cancelled. Its button clears stored user data,
                // reports LOGIN_FAIL, dismisses the dialog and leaves the page.
                case DLG_LOGIN_FAIL:
                    finalDialogFragment.setCancelable(false);
                    finalDialogFragment.setTitle("登入失敗，請連繫客服");

                    finalDialogFragment.setLeftButton("確定", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            UserPreferencesManager.getInstance().clearData();
                            PersonalLogic.getInstance()
                                    .processLoginResult(PersonalLogic.LoginEvent.LOGIN_FAIL);
                            finalDialogFragment.dismiss();
                            exitPage();
                        }
                    });
                    finalDialogFragment.show(getChildFragmentManager(), TAG + type);

                    break;
                // Confirming applies the login before leaving. The LBS event is posted after
                // exitPage, and the fragment stays registered on the bus until onStop.
                case DLG_LOGIN_SUCCESS:
                    finalDialogFragment.setCancelable(false);
                    // 顯示firstTimeLogin
                    if (firstTimeLoginMsg != null && firstTimeLoginMsg.compareTo("") != 0) {
                        finalDialogFragment.setTitle(firstTimeLoginMsg);
                    } else {
                        finalDialogFragment.setTitle("您已成功登入。");
                    }
                    finalDialogFragment.setLeftButton("確定", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            executeLoginSuccess(DLG_LOGIN_SUCCESS);
                            finalDialogFragment.dismiss();
                            exitPage();
                            if (mIsLbsLogin) {
                                LBSLoginSuccessEvent lbsLoginSuccessEvent = new LBSLoginSuccessEvent(tpuRedriectUri);
                                BusProvider.getInstance().post(lbsLoginSuccessEvent);
                                lbsLoginSuccessEvent.setTpuRedriectUri("");
                            }
                        }
                    });
                    finalDialogFragment.show(getChildFragmentManager(), TAG + type);

                    break;
                case DLG_PARAMETER_ERROR:// 登入失敗,參數錯誤重新再試
                    finalDialogFragment.setCancelable(false);
                    finalDialogFragment.setTitle("登入失敗(-2)");
                    finalDialogFragment.setLeftButton("確定", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            UserPreferencesManager.getInstance().clearData();
                            PersonalLogic.getInstance()
                                    .processLoginResult(PersonalLogic.LoginEvent.LOGIN_FAIL);
                            finalDialogFragment.dismiss();
                            exitPage();
                        }
                    });
                    finalDialogFragment.show(getChildFragmentManager(), TAG + type);

                    break;
                case DLG_THIRD_PARTY_FAILURE:// 很抱歉,目前第三方系統不穩,請重新再試
                    finalDialogFragment.setCancelable(false);
                    // loginType is the mType found from the URL; its name is printed into the
                    // title.
                    finalDialogFragment.setTitle("很抱歉,目前" + loginType + "系統不穩,請重新再試(1)");
                    finalDialogFragment.setLeftButton("確定", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            UserPreferencesManager.getInstance().clearData();
                            PersonalLogic.getInstance()
                                    .processLoginResult(PersonalLogic.LoginEvent.LOGIN_FAIL);
                            finalDialogFragment.dismiss();
                            exitPage();
                        }
                    });
                    finalDialogFragment.show(getChildFragmentManager(), TAG + type);
                    break;
                case DLG_OTP_DELIVER_FAILURE:// 很抱歉,目前OTP系統不穩,請重新再試
                    finalDialogFragment.setCancelable(false);
                    finalDialogFragment.setTitle("很抱歉,目前" + loginType + "系統不穩,請重新再試(2)");
                    finalDialogFragment.setLeftButton("確定", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            UserPreferencesManager.getInstance().clearData();
                            PersonalLogic.getInstance()
                                    .processLoginResult(PersonalLogic.LoginEvent.LOGIN_FAIL);
                            finalDialogFragment.dismiss();
                            exitPage();
                        }
                    });
                    finalDialogFragment.show(getChildFragmentManager(), TAG + type);
                    break;
                case DLG_OTP_AUTH_FAILURE:// 很抱歉,目前認證系統不穩,請重新再試
                    finalDialogFragment.setCancelable(false);
                    finalDialogFragment.setTitle("很抱歉,目前" + loginType + "系統不穩,請重新再試(3)");
                    finalDialogFragment.setLeftButton("確定", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            UserPreferencesManager.getInstance().clearData();
                            PersonalLogic.getInstance()
                                    .processLoginResult(PersonalLogic.LoginEvent.LOGIN_FAIL);
                            finalDialogFragment.dismiss();
                            exitPage();
                        }
                    });
                    finalDialogFragment.show(getChildFragmentManager(), TAG + type);
                    break;
                // Left button only leaves the page. Right button clears user data and opens device
                // management before leaving.
                case DLG_DEVICE_LIMIT:// 您登入的『帳號/門號』已超過5個裝置的使用上限，請前往閱讀設備管理
                    finalDialogFragment.setCancelable(false);
                    finalDialogFragment.setTitle("您登入的『帳號/門號』已超過5個裝置的使用上限，請前往閱讀設備管理");

                    finalDialogFragment.setLeftButton(
                            HBApplication
                                    .getAppContext()
                                    .getString( R.string.reader_button_no),
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    finalDialogFragment.dismiss();
                                    exitPage();
                                }
                            });

                    finalDialogFragment.setRightButton("確定", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            UserPreferencesManager.getInstance().clearData();
                            SystemManager.getInstance().gotoLoginLimitDevice(getActivity());

                            finalDialogFragment.dismiss();
                            exitPage();
                        }
                    });
                    finalDialogFragment.show(getChildFragmentManager(), TAG + type);
                    break;
                case DLG_LOGIN_LOADING:
                    try {
                        // Errors while showing the spinner are ignored, so a failed spinner never
                        // ends in a logout.
                        progressDialogFragment.show(getChildFragmentManager(), TAG + type);
                    } catch (Exception e) {
                        // 轉圈圈顯示失敗時不處理
                    }
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();

            // 登入失敗算登出
            PersonalLogic.getInstance().logout();

            // 回主畫面
            if (!SystemManager.getInstance().isPad()
                    && getActivity() != null && getActivity() instanceof MainActivityV5) {
                ((MainActivityV5) getActivity()).checkIsLogin();
            }
        }

    }

    /**
     * Replaced on every showDialog call; its cancel listener leaves the page.
     */
    private ProgressDialogFragment progressDialogFragment;

    /**
     * Does nothing when dialogs are off. It dismisses the dialog inside the tagged DialogFragment,
     * not the fragment itself. Any error, such as a null dialog, is swallowed.
     */
    private void dismissDialog(int id) {
        if (mIsNeedShowDialog) {
            try {
                Fragment fragment = getChildFragmentManager().findFragmentByTag(TAG + id);
                if (fragment != null && fragment instanceof DialogFragment) {
                    LogUtil.w(TAG, "dismissDialog, fragment : " + fragment.toString());
                    ((DialogFragment) fragment).getDialog().dismiss();
                }

            } catch (Exception e) {
            }
        }
    }

    /**
     * An SSO child first unblocks clicks on its parent, which must be an SSOFragment. It leaves
     * only after a successful login; a standalone page always leaves. A WebLoginActivity host is
     * finished; other hosts pop the back stack.
     */
    private void exitPage() {
        if (getActivity() == null) {
            return;
        }

        if (mIsChildFragmentOfSSO &&
                UserPreferencesManager.getInstance().getAuto3GLogin()) {
            ((SSOFragment) getParentFragment()).setClickUnblocked();
        }

        // 如果是childFragment of SSO, 需check登入成功
        if (!mIsChildFragmentOfSSO ||
                (mIsChildFragmentOfSSO && mIsLoginSuccess)) {
            if (mLoginStatusListener != null) {
                // 有可能在loginSuccess中就結束該fragment
                mLoginStatusListener.exitPage();
            }

            // 若是white user, 則須跳出 popup
            if (PersonalLogic.getInstance().isLogin()
                    && PersonalLogic.getInstance().isExperience()) {
                BusProvider.getInstance().post(new RequestEventNotifyExperienceCountDown());
            }

            if (getActivity() != null) {
                if (getActivity() instanceof WebLoginActivity) {
                    getActivity().finish();
                } else {
                    requireActivity().getSupportFragmentManager().popBackStack();
                    if (getActivity() instanceof MainActivityV5) {
                        ((MainActivityV5) getActivity()).checkIsLogin();
                    }
                }
            }
        }

    }

    /**
     * 執行JavaScript
     */
    private void sendJS(final String function) {
        // Runs the function on the main thread as a "javascript:" URL. Nothing happens before the
        // view and handler exist.
        if (mHandler != null && webView != null) {
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    webView.loadUrl("javascript: " + function);
                }
            });
        }

    }

    /**
     * Order matters. The previous user's downloads are cancelled and the login logged; guest data
     * moves only if nobody was logged in; preference and DB user ids switch before LOGIN_SUCCESS
     * is reported; then reading progress and notes sync for the new user.
     */
    private void executeLoginSuccess(int state) {
        if (state == DLG_LOGIN_SUCCESS) {
            if (mBefore_IsLogin) {
                DownloadLogic.getInstance().cancelAllDownloadQueue(mBefore_UserId);
            }

            BookLogManager.getInstance().saveLoginLog();
            if (!mBefore_IsLogin) {
                PersonalLogic.getInstance().transferGuestData();
            }
            PersonalLogic.getInstance().changePreferenceUserId();
            PersonalLogic.getInstance().changeDBUserId();

            DownloadLogic.getInstance().cancelAllDownloadQueue(mBefore_UserId);
            PersonalLogic.getInstance().processLoginResult(PersonalLogic.LoginEvent.LOGIN_SUCCESS);

            // 進行閱讀進度同步
            String userId = SystemManager.getInstance().getCurrentUser();
            String sessionId = UserPreferencesManager.getInstance().getSessionId();

            SystemManager.dbgLog("DeBug", "登入成功 閱讀進度同步");
            SyncNotesLogic.getInstance().postUserAllBookLastRead(userId, true);
            // 進行筆記管理資料同步
            SystemManager.dbgLog("DeBug", "登入成功 同步筆記管理資料");
            SyncNotesLogic.getInstance().syncUserNotes(userId, true);


            if (mLoginStatusListener != null) {
                mLoginStatusListener.loginSuccess();
            }

            // 登出
            new Thread(new Runnable() {

                @Override
                public void run() {
                    // Clears the mission token captured before the login, off the UI thread, then
                    // posts the token-logout event.
                    SyncDataLogic.getInstance().clearMissionAuthTokenV5(logoutRequestParam);

                    // onLoginSuccess 已進行，所以需要在 登出 取得 Mission Token 後進行登出 任務型 UI
                    BusProvider.getInstance().post(new RequestEventAuthTokenLogout(
                            RequestEventAuthTokenLogout.EventType.SUCCESS));
                }
            }).start();

        } else {
            // Every state other than success or loading counts as failure: logout, recheck of
            // login on phones, then the listener's loginFail.
            if (state != DLG_LOGIN_LOADING) {
                PersonalLogic.getInstance().logout();

                // 回主畫面
                if (!SystemManager.getInstance().isPad()
                        && getActivity() != null && getActivity() instanceof MainActivityV5) {
                    ((MainActivityV5) getActivity()).checkIsLogin();
                }

                if (mLoginStatusListener != null) {
                    mLoginStatusListener.loginFail();
                }

            }
        }
    }


    /**
     * Passes every request through unchanged; the anonymous client in onCreateView extends this
     * class.
     */
    public class LoginFragmentWebViewClient extends WebViewClient {

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view,
                                                          WebResourceRequest url) {
            return super.shouldInterceptRequest(view, url);
        }
    }

    /**
     * Set by the QR scan in onActivityResult and logged as one Firebase event.
     */
    public String ga_category = "";
    public String ga_action = "";
    public String ga_label = "";

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btGoBack:
                if(getActivity() != null) {
                    String menu = BookShelfLogic.getInstance().getLastMenuPrefCategory();
                    if (SystemManager.getInstance().isPad() && menu.equals("-2")) {
                        getActivity().finish();
                        return;
                    }

                    if (getActivity().getSupportFragmentManager().getBackStackEntryCount() > 0) {
                        requireActivity().getSupportFragmentManager().popBackStack();// 回到上一個fragment
                    } else {
                        getActivity().finish();
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * A separate object, so Otto sees only these two subscribers. Both just forward to the
     * fragment's methods while it is registered between onStart and onStop.
     */
    private final Object mEventBusHandler = new Object() {
        @Subscribe
        public void onLoginDone(RequestEventPostLoginDone requestEventPostLoginDone) {
            LoginFragment.this.onLoginDone(requestEventPostLoginDone);
        }

        @Subscribe
        public void onLBSLoginSuccess(LBSLoginSuccessEvent lbsLoginSuccessEvent) {
            LoginFragment.this.onLBSLoginSuccess(lbsLoginSuccessEvent);
        }
    };


    /**
     * Filled by getCookie and written back by setCookie; each getCookie call replaces the earlier
     * contents.
     */
    private List<String> cookieList = new ArrayList<>();

}
