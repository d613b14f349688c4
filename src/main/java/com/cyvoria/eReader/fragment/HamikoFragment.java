/*
 * Shows a chat web page in a right-aligned side panel over the host activity and turns link taps
 * inside that page into app navigation. onCreate reads the arguments and registers back handling.
 * onViewCreated binds the views, has init build the page URL from a Base64 service token, an
 * optional query and a random number, sizes the panel, plays a circular reveal and swaps the big
 * header for the small one after five seconds. Hiding keeps the fragment in the manager with its
 * root INVISIBLE, and onHiddenChanged reveals it again. Closing removes it. The web view client
 * routes every clicked link to a reader, main-activity or exchange screen.
 */
package com.cyvoria.eReader.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.fragment.app.FragmentActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.cyvoria.eReader.MainActivityV5;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.activity.ExchangeOTPActivity;
import com.cyvoria.eReader.activity.epub.NewEpubReaderActivity;
import com.cyvoria.eReader.activity.ppdf.NewPurePdfActivity;
import com.cyvoria.eReader.business.logic.PersonalLogic;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.manager.communication.FeedApiURL;
import com.cyvoria.eReader.util.KeyboardUtil;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyHamikoCloseEvent;
import com.cyvoria.eReader.util.events.BusProvider;
import com.cyvoria.eReader.view.AdvancedWebView;
import com.squareup.otto.Subscribe;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The fragment is both the click listener for the header buttons and the back handler. Its root
 * view is the single target of every reveal, hide and close animation.
 */
public class HamikoFragment extends BaseFragment implements View.OnClickListener, OnBackPressedListener {
    public final static String HAMIKO_FRAGMENT_TAG = "HamikoFragment";
    private final static String TAG = "HamikoFragment";

    /**
     * Inflated in onCreateView. Its visibility doubles as state: the back callbacks treat any
     * value other than VISIBLE as "already hidden".
     */
    private View rootView;
    /**
     * Main-looper handler created in onCreateView. It stays null until then, which the close event
     * checks before posting.
     */
    private Handler mHandler;
    private ConstraintLayout fullContainer, mainContainer;
    private RelativeLayout rlHeaderContainer;
    private RelativeLayout rlBigHeaderContainer;
    private RelativeLayout rlSmallHeaderContainer;
    private ImageView imgHideBig, imgCloseBig, imgHelpBig, imgHamikoBig;
    private TextView txHamikoBig;
    private ImageView imgHideSmall, imgCloseSmall, imgHelpSmall, imgHamikoSmall;
    private TextView txHamikoSmall;
    private FrameLayout webviewContainer;
    /**
     * Built in code by findView rather than inflated, then added to webviewContainer. It stays
     * public so other classes can reach it.
     */
    public AdvancedWebView mWebView;

    private ConnectivityManager connectivityManager;
    private ConnectivityManager.NetworkCallback networkCallback;
    /**
     * Written from ConnectivityManager callbacks on a system thread and from onResume on the main
     * thread, so it is volatile.
     */
    private volatile boolean networkLost = false;

    /**
     * decodeToken keeps the raw service token so reload can compare against it. encodeToken is its
     * UTF-8 Base64 form with NO_WRAP, so no line break ends up inside the URL.
     */
    private String decodeToken = "", encodeToken = "";
    private String keyword = "";
    /**
     * Chooses, in doOverrideUrlLoading, whether links go to the reader activity hosting the panel
     * or to MainActivityV5.
     */
    private boolean fromReader = false;

    private OnBackInvokedCallback onBackInvokedCallback;

    /**
     * A separate Otto subscriber object, so only this wrapper is registered on the bus. onAttach
     * registers it and onDetach unregisters it. It forwards the close event to the fragment's
     * public handler.
     */
    private final Object mEventBusHandler = new Object() {
        @Subscribe
        public void onNotifyHamikoCloseEvent(NotifyHamikoCloseEvent event) {
            HamikoFragment.this.onNotifyHamikoCloseEvent(event);
        }
    };

    /**
     * Puts both values in the arguments Bundle so they survive fragment recreation. onCreate reads
     * them back.
     */
    public static HamikoFragment newInstance(boolean fromReader, String keyword) {
        final HamikoFragment fragment = new HamikoFragment();
        final Bundle args = new Bundle();
        args.putBoolean("fromReader", fromReader);
        args.putString("keyword", keyword);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(@NonNull Activity activity) {
        super.onAttach(activity);
        BusProvider.getInstance().register(mEventBusHandler);
    }

    @Override
    public boolean onBackPressed() {
        if (mWebView != null && mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            hideWithAnimation(rootView);
        }
        return true;
    }

    /**
     * On Android 13 and later it registers a platform OnBackInvokedCallback, which onDestroy
     * removes. Older versions get an androidx callback that is bound to this fragment's lifecycle.
     * In both, a back press while the root is visible hides the panel, and a back press while it
     * is already hidden removes the fragment. Only the Android 13 path first steps back through
     * web history.
     */
    private void setBackInvokedCallback() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            onBackInvokedCallback = () -> {
                if (mWebView != null && mWebView.canGoBack()) {
                    mWebView.goBack();
                } else {
                    // After hideWithAnimation the root is INVISIBLE. A second back press therefore
                    // lands here and removes the fragment. closeWithAnimation skips its animation
                    // when the fragment is not visible.
                    if (rootView.getVisibility() != View.VISIBLE) {
                        KeyboardUtil.hideKeyboard(requireActivity());
                        closeWithAnimation(rootView);
                    } else {
                        hideWithAnimation(rootView);
                    }
                }
            };
            requireActivity().getOnBackInvokedDispatcher().registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, onBackInvokedCallback);
        } else {
            OnBackPressedCallback backPressedCallback = new OnBackPressedCallback(true) {
                @Override
                public void handleOnBackPressed() {
                    if (rootView.getVisibility() != View.VISIBLE) {
                        KeyboardUtil.hideKeyboard(requireActivity());
                        closeWithAnimation(rootView);
                    } else {
                        hideWithAnimation(rootView);
                    }
                }
            };
            // Passing this as the lifecycle owner lets androidx drop the callback automatically
            // when the fragment is destroyed, so no manual removal is needed on this path.
            requireActivity().getOnBackPressedDispatcher().addCallback(this, backPressedCallback);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, keyword and fromReader keep their field defaults, empty and false.
        final Bundle arg = getArguments();
        if (arg != null) {
            keyword = arg.getString("keyword", "");
            fromReader = arg.getBoolean("fromReader", true);
        }
        // Registered in onCreate rather than onViewCreated so it is set up once per fragment
        // instance and not again each time the view is recreated.
        setBackInvokedCallback();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(R.layout.fragment_hamiko, container, false);
        mHandler = new Handler(Looper.getMainLooper());
        if (getActivity() != null && getActivity() instanceof MainActivityV5) {
            MainActivityV5 mainActivityV5 = (MainActivityV5) getActivity();
            MainActivityV5.setRefreshEnable(false); // 禁止侧滑刷新
        }
        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Starting INVISIBLE keeps the panel from drawing at full size before the reveal animation
        // posted below makes it visible.
        view.setVisibility(View.INVISIBLE);

        findView();
        init();

        // Detects the soft keyboard on every layout pass. It compares the window's visible bottom
        // with the root height. For example, with a root height of 2000 px and a visible bottom of
        // 1200 px the gap is 800 px, which exceeds 300 (15%), so the web view container gets 800
        // px of bottom padding. A 50 px gap from a navigation bar stays under the threshold and
        // resets the padding to 0.
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            Rect r = new Rect();
            rootView.getWindowVisibleDisplayFrame(r);

            int screenHeight = rootView.getRootView().getHeight();
            int keypadHeight = screenHeight - r.bottom;

            FrameLayout wvContainer = webviewContainer;
            if (keypadHeight > screenHeight * 0.15) { // 如果鍵盤顯示，依據鍵盤高度設定 padding
                wvContainer.setPadding(0, 0, 0, keypadHeight);
            } else {
                // 復歸
                wvContainer.setPadding(0, 0, 0, 0);
            }
        });

        // 監視網路狀態
        connectivityManager = (ConnectivityManager) requireContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Both callbacks run on a ConnectivityManager thread, so their toasts are pushed to the UI
        // thread. isVisible() is false while the panel is hidden, and then no toast is shown,
        // though the flag is still updated.
        networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(@NonNull Network network) {
                super.onAvailable(network);
                // Registration reports the current network at once, so the toast is shown only
                // after the network was missing.
                if (!networkLost) return;
                networkLost = false;
                if (!isVisible()) return;
                requireActivity().runOnUiThread(() -> {
                    Toast.makeText(requireContext(), "網路已恢復，可以繼續使用。", Toast.LENGTH_SHORT).show();
                });
            }

            @Override
            public void onLost(@NonNull Network network) {
                super.onLost(network);
                // Set before the visibility check so that a later onAvailable still knows the
                // network had dropped, even if the drop happened while the panel was hidden.
                networkLost = true;
                if (!isVisible()) return;
                requireActivity().runOnUiThread(() -> {
                    Toast.makeText(requireContext(), "網路中斷，請檢查網路狀態。", Toast.LENGTH_SHORT).show();
                });
            }
        };

        Resources res = getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        int screenWidth = dm.widthPixels;

        int orientation = res.getConfiguration().orientation;
        float threeFifths;

        // Panel width: full screen width on a portrait phone, half on a landscape phone or a
        // portrait tablet, one third on a landscape tablet. For example, on a 1200 px wide
        // landscape tablet it is 400 px.
        boolean pad = SystemManager.getInstance().isPad();
        if (!pad && orientation == Configuration.ORIENTATION_PORTRAIT) { // 手機 // 直向
            threeFifths = screenWidth;
        } else if ((!pad && orientation == Configuration.ORIENTATION_LANDSCAPE) ||
                (pad && orientation == Configuration.ORIENTATION_PORTRAIT)) { // 手機 // 橫向或平板直向
            threeFifths = (float) screenWidth / 2;
        } else { // 平板橫向
            threeFifths = (float) screenWidth / 3;
        }

        // 以程式設定 "mainContainer" 寬度，並靠右對齊、上下拉滿
        ConstraintLayout.LayoutParams mainParams = (ConstraintLayout.LayoutParams) mainContainer.getLayoutParams();
        // The cast truncates toward zero. For example, 1081 px split in half gives 540.5, which
        // becomes 540 px.
        mainParams.width = (int) threeFifths;
        mainParams.height = ConstraintLayout.LayoutParams.MATCH_PARENT;
        mainContainer.setLayoutParams(mainParams);

        // Cloning from view assumes the inflated root is a ConstraintLayout. Clearing START and
        // connecting END, TOP and BOTTOM to the parent pins the panel to the right edge at full
        // height, whatever the XML set.
        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone((ConstraintLayout) view);
        constraintSet.clear(R.id.mainContainer, ConstraintSet.START);
        constraintSet.connect(R.id.mainContainer, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END);
        constraintSet.connect(R.id.mainContainer, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP);
        constraintSet.connect(R.id.mainContainer, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM);
        constraintSet.applyTo((ConstraintLayout) view);

        // Posted so it runs after layout, when getWidth and getHeight are no longer 0. The reveal
        // grows from the bottom-right corner. Its final radius is the diagonal, for example about
        // 2203 px for 1080×1920, so the circle covers the whole view.
        view.post(() -> {
            float finalRadius = (float) Math.hypot(view.getWidth(), view.getHeight());
            Animator revealAnimator = ViewAnimationUtils.createCircularReveal(
                    view,  // 被展開的 View
                    view.getWidth(),     // 動畫的 X 起點
                    view.getHeight(),    // 動畫的 Y 起點
                    0f,                         // 起始半徑 (0)
                    finalRadius                 // 最終半徑 (可依需求)
            );
            view.setVisibility(View.VISIBLE);
            revealAnimator.setDuration(400); // 設定動畫時長 (毫秒)
            revealAnimator.start();
        });

        // 5 秒後由大 header 切換為小 header
        Handler handler = new Handler(Looper.getMainLooper());
        // Runs once, 5000 ms after the view is created. The big header fades out over 500 ms, then
        // the small header is set to alpha 0, made visible and faded in over 500 ms. The whole
        // swap ends about 6 s after creation.
        handler.postDelayed(() -> {
            rlBigHeaderContainer.animate()
                    .alpha(0f)  // 淡出透明
                    .setDuration(500)  // 動畫時間（毫秒）
                    .withEndAction(() -> {
                        rlBigHeaderContainer.setVisibility(View.GONE);
                        rlSmallHeaderContainer.setAlpha(0f);  // 一開始小 header 看不到
                        rlSmallHeaderContainer.setVisibility(View.VISIBLE);
                        rlSmallHeaderContainer.animate()
                                .alpha(1f)  // 淡入顯示
                                .setDuration(500)
                                .start();
                    }).start();
        }, 5000);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Seeds the flag from the current network because registration reports an available
        // network at once. If connected, that first onAvailable is silent. If there is no network
        // at resume, the next onAvailable shows the recovery toast.
        networkLost = connectivityManager.getActiveNetwork() == null;
        // connectivityManager and networkCallback are assigned in onViewCreated, which always runs
        // before onResume. onPause unregisters the callback, so each resume registers it exactly
        // once.
        connectivityManager.registerDefaultNetworkCallback(networkCallback);
    }

    @Override
    public void onPause() {
        // Unregistering on every pause matters because the platform rejects registering a callback
        // that is already registered, which onResume would otherwise do.
        super.onPause();
        if (connectivityManager != null && networkCallback != null) {
            connectivityManager.unregisterNetworkCallback(networkCallback);
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Only the hidden-to-shown change replays the reveal. hideWithAnimation left the root
        // INVISIBLE, and runCircularReveal turns it visible again.
        if (!hidden) {
            // 因為已經從 hide ➜ show，觸發展開動畫
            if (rootView != null) {
                runCircularReveal(rootView);
            }
        }
    }

    /**
     * Same corner-anchored reveal as in onViewCreated, but run immediately. It relies on the view
     * having been laid out earlier, since a zero size would give a zero radius.
     */
    private void runCircularReveal(View targetView) {
        float finalRadius = (float) Math.hypot(targetView.getWidth(), targetView.getHeight());
        Animator revealAnimator = ViewAnimationUtils.createCircularReveal(
                targetView,
                targetView.getWidth(),
                targetView.getHeight(),
                0f,
                finalRadius
        );
        targetView.setVisibility(View.VISIBLE);
        revealAnimator.setDuration(400);
        revealAnimator.start();
    }

    /**
     * Binds the views once per created view and builds the web view. It must run before init,
     * which writes into these views and loads the page.
     */
    private void findView() {
        fullContainer = rootView.findViewById(R.id.fullContainer);
        mainContainer = rootView.findViewById(R.id.mainContainer);
        rlHeaderContainer = rootView.findViewById(R.id.rlHeaderContainer);
        rlBigHeaderContainer = rootView.findViewById(R.id.rlBigHeaderContainer);
        rlSmallHeaderContainer = rootView.findViewById(R.id.rlSmallHeaderContainer);

        // 使用 big header container
        imgHideBig = rootView.findViewById(R.id.imgHideBig);
        imgCloseBig = rootView.findViewById(R.id.imgCloseBig);
        imgHelpBig = rootView.findViewById(R.id.imgHelpBig);

        imgHamikoBig = rootView.findViewById(R.id.imgHamikoBig);
        txHamikoBig = rootView.findViewById(R.id.txHamikoBig);

        // 使用 small header container
        imgHideSmall = rootView.findViewById(R.id.imgHideSmall);
        imgCloseSmall = rootView.findViewById(R.id.imgCloseSmall);
        imgHelpSmall = rootView.findViewById(R.id.imgHelpSmall);

        imgHamikoSmall = rootView.findViewById(R.id.imgHamikoSmall);
        txHamikoSmall = rootView.findViewById(R.id.txHamikoSmall);

        webviewContainer = rootView.findViewById(R.id.webviewContainer);

        // Consuming every touch on the header keeps taps on it from reaching the views behind it.
        rlHeaderContainer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        });

        // 初始化 AdvancedWebView
        mWebView = new AdvancedWebView(requireContext());
        // Consuming long presses and turning off long-click both stop the web view's default
        // long-press handling, such as text selection.
        mWebView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                return true;
            }
        });
        mWebView.setLongClickable(false);
        // Every link tapped in the page goes through this client, which opens app screens instead
        // of letting the web view navigate.
        mWebView.setWebViewClient(new mWebViewClient());
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true); // 開啟 JavaScript
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE); // 不使用快取
        webSettings.setSupportZoom(true); // 支援縮放
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false); // 不顯示縮放控制器 (+/-)

        // 將 AdvancedWebView 加入 Container
        webviewContainer.addView(mWebView);
    }

    private void init() {
        // Reads the user, session id and stored icon and title. An empty or missing title falls
        // back to "Hamiko".
        String currentUser = SystemManager.getInstance().getCurrentUser();
        String passToken = UserPreferencesManager.getInstance().getSessionId();

        String prefHamikoIcon = UserPreferencesManager.getInstance().getPrefHamikoIcon(currentUser);
        String prefHamikoTitle = UserPreferencesManager.getInstance().getPrefHamikoTitle(currentUser);

        if (prefHamikoTitle == null || prefHamikoTitle.isEmpty()) {
            prefHamikoTitle = "Hamiko";
        }

        // Both images skip the memory and disk caches, so a changed icon URL result is fetched
        // again. A null model or a failed load shows profile_default. Only the small header image
        // is circle-cropped.
        if (prefHamikoIcon != null && !prefHamikoIcon.isEmpty()) {
            Glide.with(this)
                    .load(prefHamikoIcon)
                    .skipMemoryCache(true)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .fallback(R.drawable.profile_default)
                    .error(R.drawable.profile_default)
                    .into(imgHamikoBig);

            Glide.with(this)
                    .load(prefHamikoIcon)
                    .skipMemoryCache(true)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .fallback(R.drawable.profile_default)
                    .error(R.drawable.profile_default)
                    .circleCrop()
                    .into(imgHamikoSmall);
        } else {
            Glide.with(this)
                    .load(R.drawable.profile_default)
                    .into(imgHamikoBig);

            Glide.with(this)
                    .load(R.drawable.profile_default)
                    .circleCrop()
                    .into(imgHamikoSmall);
        }

        // Both headers show the title followed by a fixed second line after the newline.
        txHamikoBig.setText(prefHamikoTitle + "\n陪你找書刊");
        txHamikoSmall.setText(prefHamikoTitle + "\n陪你找書刊");

        // get hamiko service token
        decodeToken = PersonalLogic.getInstance().getHamikoServiceToken(currentUser, passToken);
        // NO_WRAP keeps the Base64 output on one line, because a newline would break the query
        // string it is appended to.
        encodeToken = Base64.encodeToString(decodeToken.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);

        // Posted, so the load runs after onViewCreated finishes its layout setup on the main
        // thread. The test-environment check only swaps the base URL.
        mHandler.post(() -> {
            // 正式 url
            String cgiUrl = "https://www.bookstore.example/ChatBot?chatbot-token=";

            if (FeedApiURL.isStage()) { // 測試環境
                // s/t url
                cgiUrl = "https://book.uat.bookstore.example/ChatBot?chatbot-token=";
            }

            String urlString = cgiUrl + encodeToken;

            if (keyword != null && !keyword.isEmpty()) {
                try {
                    // URLEncoder uses form encoding, so a space becomes "+". For example, the
                    // keyword "a b" yields "&query=a+b".
                    urlString += "&query=" + URLEncoder.encode(keyword, "UTF-8");
                    Random random = new Random();
                    // nextInt(90000000) returns 0 to 89999999, so the sum lies in
                    // 10000000–99999999 and is always eight digits. For example, a draw of 1234
                    // gives 10001234. This gives each load a different URL.
                    int randomEightDigitNumber = 10000000 + random.nextInt(90000000);
                    urlString += "&rand=" + randomEightDigitNumber;
                } catch (UnsupportedEncodingException e) {
                    throw new RuntimeException(e);
                } finally {
                    // The load sits in finally, so it also runs on the path where encoding throws.
                    mWebView.loadUrl(urlString);
                }
            } else {
                Random random = new Random();
                int randomEightDigitNumber = 10000000 + random.nextInt(90000000);
                urlString += "&rand=" + randomEightDigitNumber;
                mWebView.loadUrl(urlString);
            }
        });

        // The container becomes visible 1000 ms after init posts the load.
        mHandler.postDelayed(() -> {
            webviewContainer.setVisibility(View.VISIBLE);
        }, 1000);
    }

    /**
     * Public entry point for showing the panel again with a new keyword. It refetches the service
     * token and compares it, ignoring case, with decodeToken. A changed token updates both stored
     * tokens, then refreshes the icons and greeting and reloads the page on the main thread. An
     * unchanged token with a non-empty keyword loads only a new query URL. An unchanged token with
     * an empty keyword leaves the page as it is.
     */
    public void reload(String keyword) {
        this.keyword = keyword;

        String currentUser = SystemManager.getInstance().getCurrentUser();
        String passToken = UserPreferencesManager.getInstance().getSessionId();

        // get hamiko service token
        String token = PersonalLogic.getInstance().getHamikoServiceToken(currentUser, passToken);
        boolean isEqual = token.equalsIgnoreCase(decodeToken);
        if (!isEqual) {
            decodeToken = token;
            encodeToken = Base64.encodeToString(token.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
            mHandler.post(() -> {
                // The runnable may run after the fragment was removed. Glide.with(this) and the
                // views need an attached fragment, so it stops early.
                if (!isAdded() || getContext() == null) return;

                String prefHamikoIcon = UserPreferencesManager.getInstance().getPrefHamikoIcon(currentUser);
                String prefHamikoTitle = UserPreferencesManager.getInstance().getPrefHamikoTitle(currentUser);

                if (prefHamikoTitle == null || prefHamikoTitle.isEmpty()) {
                    prefHamikoTitle = "Hamiko";
                }

                if (prefHamikoIcon != null && !prefHamikoIcon.isEmpty()) {
                    Glide.with(this)
                            .load(prefHamikoIcon)
                            .skipMemoryCache(true)
                            .diskCacheStrategy(DiskCacheStrategy.NONE)
                            .fallback(R.drawable.profile_default)
                            .error(R.drawable.profile_default)
                            .into(imgHamikoBig);

                    Glide.with(this)
                            .load(prefHamikoIcon)
                            .skipMemoryCache(true)
                            .diskCacheStrategy(DiskCacheStrategy.NONE)
                            .fallback(R.drawable.profile_default)
                            .error(R.drawable.profile_default)
                            .circleCrop()
                            .into(imgHamikoSmall);
                } else {
                    Glide.with(this)
                            .load(R.drawable.profile_default)
                            .into(imgHamikoBig);

                    Glide.with(this)
                            .load(R.drawable.profile_default)
                            .circleCrop()
                            .into(imgHamikoSmall);
                }

                // Unlike init, this path writes a one-line greeting built around the title.
                txHamikoBig.setText("我是" + prefHamikoTitle + "，請問有什麼問題？");
                txHamikoSmall.setText("我是" + prefHamikoTitle + "，請問有什麼問題？");

                // 正式 url
                String cgiUrl = "https://www.bookstore.example/ChatBot?chatbot-token=";

                if (FeedApiURL.isStage()) { // 測試環境
                    // s/t url
                    cgiUrl = "https://book.uat.bookstore.example/ChatBot?chatbot-token=";
                }

                String urlString = cgiUrl + encodeToken;

                if (keyword != null && !keyword.isEmpty()) {
                    try {
                        urlString += "&query=" + URLEncoder.encode(keyword, "UTF-8");
                        Random random = new Random();
                        int randomEightDigitNumber = 10000000 + random.nextInt(90000000);
                        urlString += "&rand=" + randomEightDigitNumber;
                    } catch (UnsupportedEncodingException e) {
                        throw new RuntimeException(e);
                    } finally {
                        mWebView.loadUrl(urlString);
                    }
                } else {
                    Random random = new Random();
                    int randomEightDigitNumber = 10000000 + random.nextInt(90000000);
                    urlString += "&rand=" + randomEightDigitNumber;
                    mWebView.loadUrl(urlString);
                }
            });
        } else if (keyword != null && !keyword.isEmpty()) {
            // Token unchanged: no header refresh, only a new query URL, loaded directly from the
            // calling thread.
            String cgiUrl;
            cgiUrl = "https://www.bookstore.example/ChatBot?chatbot-token=";
            if (FeedApiURL.isStage()) { // 測試環境
                // s/t url
                cgiUrl = "https://api.uat.readerhub.example/ChatBot?chatbot-token=";
            }

            String urlString = cgiUrl + encodeToken;

            if (keyword != null && !keyword.isEmpty()) {
                try {
                    urlString += "&query=" + URLEncoder.encode(keyword, "UTF-8");
                    Random random = new Random();
                    int randomEightDigitNumber = 10000000 + random.nextInt(90000000);
                    urlString += "&rand=" + randomEightDigitNumber;
                } catch (UnsupportedEncodingException e) {
                    throw new RuntimeException(e);
                } finally {
                    mWebView.loadUrl(urlString);
                }
            } else {
                Random random = new Random();
                int randomEightDigitNumber = 10000000 + random.nextInt(90000000);
                urlString += "&rand=" + randomEightDigitNumber;
                mWebView.loadUrl(urlString);
            }
        }
    }

    /**
     * One switch for every header button and fullContainer: attach passes this, detach passes
     * null. The null checks cover views missing from the layout.
     */
    private void setupListener(boolean attach) {
        if (fullContainer != null) {
            fullContainer.setOnClickListener(attach ? this : null);
        }

        if (imgHideBig != null) {
            imgHideBig.setOnClickListener(attach ? this : null);
        }

        if (imgCloseBig != null) {
            imgCloseBig.setOnClickListener(attach ? this : null);
        }

        if (imgHelpBig != null) {
            imgHelpBig.setOnClickListener(attach ? this : null);
        }

        if (imgHideSmall != null) {
            imgHideSmall.setOnClickListener(attach ? this : null);
        }

        if (imgCloseSmall != null) {
            imgCloseSmall.setOnClickListener(attach ? this : null);
        }

        if (imgHelpSmall != null) {
            imgHelpSmall.setOnClickListener(attach ? this : null);
        }
    }

    @Override
    public void onStart() {
        // Listeners are active only between onStart and onStop, so clicks cannot trigger fragment
        // transactions while the fragment is stopped.
        super.onStart();
        setupListener(true);
    }

    @Override
    public void onStop() {
        super.onStop();
        setupListener(false);
    }

    @Override
    public void onDestroy() {
        // Removes the Android 13 callback registered in onCreate. The androidx callback on older
        // versions needs no cleanup because it follows this fragment's lifecycle.
        super.onDestroy();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && onBackInvokedCallback != null) {
            requireActivity().getOnBackInvokedDispatcher().unregisterOnBackInvokedCallback(onBackInvokedCallback);
        }
    }

    @Override
    public void onDetach() {
        // Unregistered before super.onDetach, matching the registration in onAttach. This stops
        // close events from reaching a detached fragment.
        BusProvider.getInstance().unregister(mEventBusHandler);
        super.onDetach();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.imgCloseBig || view.getId() == R.id.imgCloseSmall) {
            KeyboardUtil.hideKeyboard(requireActivity());
            closeWithAnimation(rootView);
        } else if (view.getId() == R.id.imgHideBig || view.getId() == R.id.imgHideSmall) {
            KeyboardUtil.hideKeyboard(requireActivity());
            hideWithAnimation(rootView);
        } else if (view.getId() == R.id.imgHelpBig || view.getId() == R.id.imgHelpSmall) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("https://support.bookstore.example/"));
            startActivity(intent);
        } else if (view.getId() == R.id.fullContainer) {
            hideWithAnimation(rootView);
        }
    }

    /**
     * Removes the fragment from the activity's fragment manager. When the fragment is not visible,
     * for example hidden, or the view is detached, it removes at once without animation. Otherwise
     * it shrinks the circle from the diagonal to 0 at the bottom-right corner over 400 ms, then
     * hides the view and removes the fragment. Each removal first checks isAdded and the activity,
     * because the callback can run after detachment.
     */
    private void closeWithAnimation(View targetView) {
        if (!isVisible()) {
            if (!isAdded() || getActivity() == null) return;
            requireActivity().getSupportFragmentManager()
                    .beginTransaction()
                    .remove(this)
                    .commit();
            return;
        }

        if (!targetView.isAttachedToWindow()) {
            if (!isAdded() || getActivity() == null) return;
            requireActivity().getSupportFragmentManager()
                    .beginTransaction()
                    .remove(this)
                    .commit();
            return;
        }

        int endCx = targetView.getWidth();
        int endCy = targetView.getHeight();
        float startRadius = (float) Math.hypot(targetView.getWidth(), targetView.getHeight());
        float endRadius = 0f;

        // 建立收合的 Reveal 動畫
        Animator revealAnimator = ViewAnimationUtils.createCircularReveal(
                targetView,
                endCx,
                endCy,
                startRadius,
                endRadius
        );
        revealAnimator.setDuration(400); // 時長 0.4 秒

        // 動畫結束後設定 View 可見度
        revealAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                targetView.setVisibility(View.INVISIBLE); // 最終要隱藏
                if (!isAdded() || getActivity() == null) return;
                requireActivity().getSupportFragmentManager()
                        .beginTransaction()
                        .remove(HamikoFragment.this)
                        .commit();
            }
        });

        // 開始動畫
        revealAnimator.start();
    }

    /**
     * Mirrors closeWithAnimation but ends with a hide transaction, so the fragment, its web page
     * and its state stay in the manager. A detached view makes it a no-op. The root is left
     * INVISIBLE, which the back callbacks read as "already hidden" and onHiddenChanged reverses
     * when the panel is shown again.
     */
    private void hideWithAnimation(View targetView) {
        if (!targetView.isAttachedToWindow()) return;

        // 縮放的中心點 (CX, CY) = 目標 view 右下角
        int endCx = targetView.getWidth();
        int endCy = targetView.getHeight();

        // 動畫起始半徑 = 對角線長 (足夠大以覆蓋整張 View)
        float startRadius = (float) Math.hypot(targetView.getWidth(), targetView.getHeight());
        // 動畫結束半徑 = 0
        float endRadius = 0f;

        // 建立 ViewAnimationUtils 的 Reveal 動畫
        Animator revealAnimator = ViewAnimationUtils.createCircularReveal(
                targetView,
                endCx,
                endCy,
                startRadius,
                endRadius
        );

        // 設定動畫時長 (例如 0.4 秒)
        revealAnimator.setDuration(400);

        // 補捉動畫完成回呼，以便在動畫結束後再將目標 View 設為隱藏
        revealAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // 動畫結束後隱藏
                targetView.setVisibility(View.INVISIBLE);

                // 延遲 100 毫秒再 hide 此 Fragment
                targetView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!isAdded() || getActivity() == null) return;
                        requireActivity().getSupportFragmentManager()
                                .beginTransaction()
                                .hide(HamikoFragment.this)
                                .commit();
                    }
                }, 100);
            }
        });

        // 開始動畫
        revealAnimator.start();
    }

    /**
     * Posting through mHandler runs the close on the main thread after the current bus dispatch
     * returns. Before onCreateView, mHandler is null and the event is ignored.
     */
    public void onNotifyHamikoCloseEvent(NotifyHamikoCloseEvent event) {
        if (mHandler != null) {
            mHandler.post(() -> closeWithAnimation(rootView));
        }
    }

    /**
     * Logs page events with the token masked. All link navigation goes to doOverrideUrlLoading.
     * Pages started by loadUrl do not pass through shouldOverrideUrlLoading.
     */
    private class mWebViewClient extends WebViewClient {

        // 記錄 url 時遮蔽 chatbot-token
        private String maskToken(String url) {
            // Replaces everything after "chatbot-token=" up to the next "&". For example,
            // "…?chatbot-token=abc&rand=1" becomes "…?chatbot-token=***&rand=1".
            return url == null ? null : url.replaceAll("chatbot-token=[^&]*", "chatbot-token=***");
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            Log.d(TAG, "onPageStarted url = " + maskToken(url));
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            Log.d(TAG, "onPageFinished url = " + maskToken(url));
            super.onPageFinished(view, url);
        }

        /**
         * Passes every resource request through unchanged.
         */
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            return super.shouldInterceptRequest(view, request);
        }

        /**
         * The String overload is the one used by older WebView versions, and the request overload
         * by newer ones. Both funnel into the same routing.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Log.d(TAG, "shouldOverrideUrlLoading v1 url = " + maskToken(url));
            return doOverrideUrlLoading(url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            String url = request.getUrl().toString();
            Log.d(TAG, "shouldOverrideUrlLoading v2 url = " + maskToken(url));

            return doOverrideUrlLoading(url);
        }

        /**
         * Checks four link forms in order, and the first match wins: a book id, a monthly book id,
         * an audiobook with a category, and a blog post. Any other URL, or a matched form without
         * a usable id, opens ExchangeOTPActivity with the raw URL. Every path returns true, so the
         * web view never navigates to a tapped link itself.
         */
        private boolean doOverrideUrlLoading(String url) {

            String openURL = "";
            // Matches only when "book=" directly follows "?". A URL such as "…?a=1&book=…" skips
            // this branch. If the parsed parameter is empty, the regex looks for exactly ten
            // digits after "book=".
            if (url.contains("?book=")) {
                Uri uri = Uri.parse(url);
                openURL = uri.getQueryParameter("book");
                if (openURL == null || openURL.isEmpty()) {
                    Pattern pattern = Pattern.compile("book=(\\d{10})");
                    Matcher matcher = pattern.matcher(url);
                    if (matcher.find()) {
                        openURL = matcher.group(1);
                    }
                }

                String utmStr = "";
                // The tracking string is built only when an id was found. Otherwise an empty
                // string is passed along with the URL.
                if (openURL != null && !openURL.isEmpty()) { // it's internal book
                    utmStr = "utm_source=HamiBook&utm_medium=ai_search&utm_campaign=book_" + openURL + "&utm_content=cover";
                }

                Intent intent = new Intent(requireActivity(), ExchangeOTPActivity.class);
                intent.putExtra("bookStoreAddress", url);
                intent.putExtra("utmStr", utmStr);
                startActivity(intent);

                return true;
            } else if (url.contains("?monthbook=")) {
                Uri uri = Uri.parse(url);
                String monthbookId = uri.getQueryParameter("monthbook");
                if (monthbookId == null || monthbookId.isEmpty()) {
                    Pattern pattern = Pattern.compile("monthbook=(\\d{10})");
                    Matcher matcher = pattern.matcher(url);
                    if (matcher.find()) {
                        monthbookId = matcher.group(1);
                        Log.d("TAG", "monthbook = " + monthbookId);
                    } else {
                        Log.d("TAG", "no monthbook found");
                    }
                }

                if (monthbookId != null && !monthbookId.isEmpty()) {
                    FragmentActivity activity = getActivity();
                    if (activity == null) return true;
                    // Inside a reader, the monthly book id goes to the reader's
                    // closeReaderAndOpenHomeFeatures as its first argument. Any other host
                    // activity in this mode leaves the tap with no action.
                    if (fromReader) {
                        if (activity instanceof NewEpubReaderActivity) {
                            ((NewEpubReaderActivity) activity).closeReaderAndOpenHomeFeatures(monthbookId, "", "");
                        } else if (activity instanceof NewPurePdfActivity) {
                            ((NewPurePdfActivity) activity).closeReaderAndOpenHomeFeatures(monthbookId, "", "");
                        }
                    } else {
                        // Outside a reader, only MainActivityV5 can open the book. Any other host
                        // consumes the tap without doing anything.
                        if (getActivity() == null || !(getActivity() instanceof MainActivityV5))
                            return true;
                        String finalMonthbookId = monthbookId;
                        // Posted so the activity call runs on the main thread, because
                        // WebViewClient callbacks are not promised to run there.
                        mHandler.post(() -> {
                            Bundle bookInfo = new Bundle();
                            bookInfo.putString("openType", "openinfo");
                            bookInfo.putString("bookId", finalMonthbookId);
                            ((MainActivityV5) getActivity()).serverOpenBook("Hamiko", bookInfo);
                        });
                    }
                } else {
                    Intent intent = new Intent(requireActivity(), ExchangeOTPActivity.class);
                    intent.putExtra("bookStoreAddress", url);
                    startActivity(intent);
                }
                return true;
            } else if (url.contains("audiobook=") && url.contains("cat_id=")) {
                Uri uri = Uri.parse(url);
                String audiobookId = uri.getQueryParameter("audiobook");
                String audioCatId = uri.getQueryParameter("cat_id");
                if (audiobookId == null || audiobookId.isEmpty() || audioCatId == null || audioCatId.isEmpty()) {
                    Pattern pattern = Pattern.compile("audiobook=(\\d{10}).*?cat_id=(\\d{6})");
                    Matcher matcher = pattern.matcher(url);
                    if (matcher.find()) {
                        audiobookId = matcher.group(1);
                        audioCatId = matcher.group(2);
                    }
                    Log.d("TAG", "audiobook = " + audiobookId);
                    Log.d("TAG", "cat_id = " + audioCatId);
                }

                if (audiobookId != null && !audiobookId.isEmpty() && audioCatId != null && !audioCatId.isEmpty()) {
                    FragmentActivity activity = getActivity();
                    if (activity == null) return true;
                    // Readers receive the id and category as the first two arguments.
                    // MainActivityV5 receives them in a Bundle under "bookId" and "categoryId".
                    if (fromReader) {
                        if (activity instanceof NewEpubReaderActivity) {
                            ((NewEpubReaderActivity) activity).closeReaderAndOpenHomeFeatures(audiobookId, audioCatId, "");
                        } else if (activity instanceof NewPurePdfActivity) {
                            ((NewPurePdfActivity) activity).closeReaderAndOpenHomeFeatures(audiobookId, audioCatId, "");
                        }
                    } else {
                        if (!(activity instanceof MainActivityV5)) return true;
                        String finalAudiobookId = audiobookId;
                        String finalAudioCatId = audioCatId;
                        mHandler.post(() -> {
                            Bundle bookInfo = new Bundle();
                            bookInfo.putString("categoryId", finalAudioCatId);
                            bookInfo.putString("bookId", finalAudiobookId);
                            ((MainActivityV5) getActivity()).serverOpenAudioBook("Hamiko", bookInfo);
                        });
                    }
                } else {
                    Intent intent = new Intent(requireActivity(), ExchangeOTPActivity.class);
                    intent.putExtra("bookStoreAddress", url);
                    startActivity(intent);
                }
                return true;
            } else if (url.startsWith("https://app.blog.bookstore.example") && url.contains("p=")) {
                Uri uri = Uri.parse(url);
                String blogId = uri.getQueryParameter("p");
                if (blogId != null && !blogId.isEmpty()) {
                    FragmentActivity activity = getActivity();
                    if (activity == null) return true;
                    // A blog id goes in the third argument for readers and under "blogId" for
                    // MainActivityV5.
                    if (fromReader) {
                        if (activity instanceof NewEpubReaderActivity) {
                            ((NewEpubReaderActivity) activity).closeReaderAndOpenHomeFeatures("", "", blogId);
                        } else if (activity instanceof NewPurePdfActivity) {
                            ((NewPurePdfActivity) activity).closeReaderAndOpenHomeFeatures("", "", blogId);
                        }
                    } else {
                        if (!(activity instanceof MainActivityV5)) return true;
                        mHandler.post(() -> {
                            Bundle bookInfo = new Bundle();
                            bookInfo.putString("blogId", blogId);
                            ((MainActivityV5) getActivity()).serverOpenBlog("Hamiko", bookInfo);
                        });
                    }
                } else {
                    Intent intent = new Intent(requireActivity(), ExchangeOTPActivity.class);
                    intent.putExtra("bookStoreAddress", url);
                    startActivity(intent);
                }
                return true;
            } else {
                // Fallback for every link no earlier branch claimed. The raw URL is handed over
                // unchanged.
                Intent intent = new Intent(requireActivity(), ExchangeOTPActivity.class);
                intent.putExtra("bookStoreAddress", url);
                startActivity(intent);
                return true;
            }
        }
    }
}
