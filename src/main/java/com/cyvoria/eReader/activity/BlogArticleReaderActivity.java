/*
 * Shows a blog or OMIA article in a WebView, with a recommendation panel at the bottom and a
 * text-to-speech menu. onCreate reads the intent extras into static fields, asks for
 * recommendations over the event bus, logs the open and builds the views. The page itself loads
 * half a second later. When a blog page finishes loading, BlogJSClient pulls its body text, and
 * that text creates the TTS player and then the floating TTS menu. Recommendation results come
 * back on the bus and refresh RecommendListFragment, whose item clicks load the next article into
 * the same static WebView. Reading time is logged between resume and pause, and tapped links are
 * routed by URL to the store, an external AR viewer, the browser or the WebView itself.
 */
package com.cyvoria.eReader.activity;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.view.WindowCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cyvoria.eReader.BaseActivity;
import com.cyvoria.eReader.BlogTTSPlayer;
import com.cyvoria.eReader.BuildFlag;
import com.cyvoria.eReader.HBApplication;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.adapter.BlogRecommendListAdapter;
import com.cyvoria.eReader.book.data.BookInfo;
import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.business.logic.DownloadLogic;
import com.cyvoria.eReader.business.logic.PersonalLogic;
import com.cyvoria.eReader.business.logic.SyncDataLogic;
import com.cyvoria.eReader.data.GetOMIAEventArticleRecommendRequestParam;
import com.cyvoria.eReader.data.UserDownloadLogRequestParam;
import com.cyvoria.eReader.fragment.BaseFragment;
import com.cyvoria.eReader.manager.BookLogManager;
import com.cyvoria.eReader.manager.CommunicationsManager;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.manager.communication.RequestEvent;
import com.cyvoria.eReader.manager.communication.RequestType;
import com.cyvoria.eReader.manager.db.BookDBManager;
import com.cyvoria.eReader.server.data.ServerOMIAEventArticle;
import com.cyvoria.eReader.server.data.ServerRecommendData;
import com.cyvoria.eReader.util.LogUtil;
import com.cyvoria.eReader.util.PopupAnimation;
import com.cyvoria.eReader.util.events.BusProvider;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventGetOMIAEventArticleRecommend;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventGetRecommendData;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventGetSingleBook;
import com.cyvoria.eReader.view.AdvancedWebView;
import com.cyvoria.eReader.viewer.blog.BlogJSClient;
import com.cyvoria.eReader.viewer.epub.TTSPlayer;
import com.squareup.otto.Subscribe;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class BlogArticleReaderActivity extends BaseActivity {
    /**
     * Keys for the intent extras. onCreate reads getExtras() without a null check, so every caller
     * must pass an extras bundle.
     */
    public static final String BUNDLE_BLOG_ARTICLE_URL = "BUNDLE_BLOG_ARTICLE_URL";
    public static final String BUNDLE_BLOG_ARTICLE_ID = "BUNDLE_BLOG_ARTICLE_ID";
    public static final String BUNDLE_BLOG_BOOK_ID = "BUNDLE_BLOG_BOOK_ID";
    public static final String BUNDLE_BLOG_CATEGORY_ID = "BUNDLE_BLOG_CATEGORY_ID";
    public static final String BUNDLE_GA_CATEGORY = "BUNDLE_GA_CATEGORY";
    /**
     * This key holds the article kind. Only the exact value "OMIA" selects OMIA mode; a missing
     * value or any other value means a blog article.
     */
    public static final String BUNDLE_ARTICLE_INTENT = "BUNDLE_IS_OMIA_ARTICLE";
    public static final String BUNDLE_BLOG_NEED_LOGIN = "BUNDLE_BLOG_NEED_LOGIN";
    /**
     * Main-looper handler created in onCreate. It is static, so the activity and the nested
     * fragment post their UI updates through the same handler. startLoadingView and
     * stopLoadingView do nothing while it is still null.
     */
    public static Handler mHandler;
    /**
     * Set to this activity at the start of onCreate and cleared in finish().
     */
    public static WeakReference<Activity> activityWeakRef;

    /**
     * These article fields are static because the static RecommendListFragment reads them
     * directly. They always describe whichever instance ran onCreate last.
     */
    private static boolean mIsOmiaArticle = false;
    private static boolean needLogin = true;

    /**
     * Gate for every TTS menu update: while it is false, the popup toggle and the icon setters
     * return at once.
     */
    private static boolean mIsCanPlayTTS = true;
    private static String mOmiaArticleHomeUrl;
    private static String mBlogId;
    private static String mBookId;
    private static String mCategoryId;
    private static String mArticleIntent;
    /**
     * Analytics category, action and label. saveOpenLog and finish reuse them for the open and
     * close events.
     */
    public static String ga_category = "";
    public static String ga_action = "";
    public static String ga_label = "";

    /**
     * Start and end of the current reading interval. startTime is reset in onCreate and on a
     * resume after a pause; the interval is closed in onPause or onDestroy.
     */
    private long startTime, endTime;
    /**
     * True between onPause and onResume. While it is set, the TTS listener ignores play-state
     * callbacks, and onDestroy skips its read log because onPause already wrote one.
     */
    private static boolean mIsOnPause = false;
    private RelativeLayout mEmptyLayout;
    private FrameLayout mContentsLayout;
    private ImageView mEmptyLoadingView;
    private ImageView mBackBtn;
    private ImageView mBtnPopupMenu;
    private ImageView mPopupBtnTTSPlay;
    private ImageView mPopupBtnTTSStop;
    private ImageView mPopupBtnTTSSpeed;
    private PopupWindow mPopupWindow;
    private BlogTTSPlayer mTTS;
    /**
     * Article URL from the intent. For OMIA articles the delayed load appends the session query
     * parameters to this field in place.
     */
    public static String mUrl;

    // TTS 朗讀速率切換
    private boolean mIsPlayTTS = false;
    /**
     * Parallel lists filled in initTTSMenu: the drawable at index i shows the speech rate at index
     * i. The speed button steps through both lists by index.
     */
    private List<Integer> mTtsSeppdImageList = new ArrayList<>();
    private List<Float> mTtsSeppdRateList = new ArrayList<>();

    public static final int DIALOG_REQUEST = 1;


    /**
     * Static so the static RecommendListFragment can load recommended articles into the same
     * WebView.
     */
    public static AdvancedWebView mWebView;
    private BlogJSClient mJsClient;

    /**
     * Filled only by a SUCCEED broadcast that carries this activity's session-key-to-OTP ticket.
     */
    private String OTPString = "";
    /**
     * Ticket returned by sessionKey2OTP. Broadcasts carrying any other ticket are ignored.
     */
    private long session2OtpTicketId;
    /**
     * Makes sure the event-bus registration happens once in onCreate and is undone once in
     * onDestroy.
     */
    private boolean isOTTORegistered = false;
    private MyWebChromeClient myWebChromeClient = new MyWebChromeClient();

    /**
     * Created in onCreate; addBlogRecommendFragment attaches it to the contents layout.
     */
    private RecommendListFragment mRecommendListFragment = null;

    /**
     * Before super.onCreate runs, every fragment the manager already holds is detached, removed
     * and committed at once. The method then reads the extras, derives the analytics fields,
     * registers on the bus, requests recommendations and logs the open, builds the views, and
     * finally requests an OTP.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        activityWeakRef = new WeakReference<Activity>(this);

        FragmentManager manager = getSupportFragmentManager();
        List<Fragment> tasks = manager.getFragments();
        FragmentTransaction trans = manager.beginTransaction();
        if(!tasks.isEmpty()) {
            for (Fragment f : tasks) {
                trans.detach(f).remove(f);
            }
        }
        trans.commitNowAllowingStateLoss();

        super.onCreate(savedInstanceState);

        // Back first walks the WebView history and finishes the activity only when there is no
        // page left to go back to.
        OnBackPressedCallback onBackPressedCallback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                onBackPress();
            }
        };
        getOnBackPressedDispatcher().addCallback(this, onBackPressedCallback);

        WindowCompat.setDecorFitsSystemWindows(getWindow(), true);

        // When the user preference turns screen capture off, FLAG_SECURE blocks screenshots and
        // screen recording of this window.
        boolean isScreenCaptureEnable = UserPreferencesManager.getInstance().getPrefScreenCaptureFunOnOff();
        if(!isScreenCaptureEnable) {
            //防抓圖
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }

        // When SystemManager's device check matches, the screen is locked to portrait.
        if(SystemManager.getInstance().isASUS_CZ1000()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        if (mRecommendListFragment != null) {
            mRecommendListFragment.setActivityWeakRef(this);
        } else {
            mRecommendListFragment = RecommendListFragment.getInstance(this);
        }

        // The read interval starts here. restartDownloadQueue resumes downloads only when the
        // activity runs in the reader process.
        startTime = System.currentTimeMillis();
        restartDownloadQueue();

        Bundle bundle = getIntent().getExtras();
        mUrl = bundle.getString(BUNDLE_BLOG_ARTICLE_URL);
        mBlogId = bundle.getString(BUNDLE_BLOG_ARTICLE_ID);
        mBookId = bundle.getString(BUNDLE_BLOG_BOOK_ID);
        mCategoryId = bundle.getString(BUNDLE_BLOG_CATEGORY_ID);
        // A missing login flag defaults to true, so AR links require login unless the caller opts
        // out.
        needLogin = bundle.getBoolean(BUNDLE_BLOG_NEED_LOGIN, true);
        mArticleIntent = bundle.getString(BUNDLE_ARTICLE_INTENT);
        ga_category = bundle.getString(BUNDLE_GA_CATEGORY);

        //article intent
        if (mArticleIntent != null) {
            // mIsOmiaArticle is static, so every branch sets it explicitly on each create instead
            // of relying on a leftover value.
            if ("OMIA".equals(mArticleIntent)) {
                mIsOmiaArticle = true;
            } else {//BLOG
                mIsOmiaArticle = false;
            }
        } else {
            mIsOmiaArticle = false;
        }

        //GA
        if (ga_category == null || ga_category.equals("")) {
            // With no category from the caller, the category is built from the last selected blog
            // type: type 4 gives "<category_blog>_4". The label is the article label string, then
            // "_<bookId>" for OMIA only, then "_<blogId>". For example, OMIA book B1 with blog 77
            // gives "<omia label>_B1_77".
            String lastTypeId = UserPreferencesManager.getInstance().getBlogArticleLastSelectedTypeId();
            ga_category = HBApplication.getAppContext().getString(R.string.category_blog) + "_" + lastTypeId;
            ga_label = mIsOmiaArticle ? HBApplication.getAppContext().getString(R.string.label_blog_omia_article) : HBApplication.getAppContext().getString(R.string.label_blog_article);
            ga_label = ga_label + (mIsOmiaArticle ? ("_" + mBookId) : "") + "_" + mBlogId;
        } else {
            ga_label = HBApplication.getAppContext().getString(R.string.category_blog) + "_" + mBlogId;
        }
        setContentView(R.layout.blog_article_reader_layout);

        // Created before initView, because initView posts the loading animation and the delayed
        // page load through this handler.
        mHandler = new Handler(Looper.getMainLooper());

        if (!isOTTORegistered) {
            isOTTORegistered = true;
            BusProvider.getInstance().register(mEventBusHandler);
        }

        // OMIA articles call the recommend API and write the open log only for paid users. Blog
        // articles always write the open log, and they fetch recommendations when the blog id is
        // non-empty.
        if (mIsOmiaArticle) {
            mOmiaArticleHomeUrl = mUrl;

            boolean order = PersonalLogic.getInstance().isPaidUser(SystemManager.getInstance().getCurrentUser());
            if (order) {
                if (mBookId != null && mBookId.length() > 0) { //有訂購的user才要呼推薦api
                    String sessionId = UserPreferencesManager.getInstance().getSessionId();
                    String userId = SystemManager.getInstance().getCurrentUser();
                    GetOMIAEventArticleRecommendRequestParam param = new GetOMIAEventArticleRecommendRequestParam(sessionId, userId, mBookId);
                    SyncDataLogic.getInstance().getOMIAEventArticleRecommend(param);
                }

                saveOpenLog(mBlogId, mBookId, mCategoryId);
            }
        } else {
            if (mBlogId != null && mBlogId.length() > 0) {
                // The blog id must be numeric, because Integer.parseInt throws
                // NumberFormatException for anything else.
                SyncDataLogic.getInstance().getRecommenderV5(Integer.parseInt(mBlogId), 3);
            }
            saveOpenLog(mBlogId, mBookId, mCategoryId);
        }

        // initView must run after setContentView and after the handler exists. getOTP registers
        // the OTP receiver that onDestroy later unregisters.
        initView();
        getOTP();
    }

    /**
     * Shows the empty layout with a spinning loader until onPageFinished swaps in the content. It
     * then creates the WebView in code, adds it to the contents layout, and adds the recommend
     * fragment after it.
     */
    private void initView() {
        mContentsLayout = (FrameLayout) findViewById(R.id.blog_article_reader_contents_layout);
        mEmptyLayout  = (RelativeLayout) findViewById(R.id.blog_article_reader_empty_layout);
        mEmptyLoadingView = (ImageView)findViewById(R.id.blog_article_reader_loading_view);

        mEmptyLayout.setVisibility(View.VISIBLE);
        startLoadingView();

        mBackBtn = (ImageView)findViewById(R.id.blog_article_reader_back_btn);
        mBackBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BlogArticleReaderActivity.this.finish();
            }
        });

        mWebView = new AdvancedWebView(this);
        // Scrolling in either direction collapses the recommend panel to its arrow bar, and
        // reaching the bottom opens it. setVisibility only records these requests while the list
        // is empty.
        mWebView.setOnScrollPositionListener(new AdvancedWebView.OnScrollPositionListener() {
            @Override
            public void onScrollForward() {
                mRecommendListFragment.setVisibility(RecommendListFragment.Visibility.CLOSE);
            }

            @Override
            public void onScrollBackward() {
                mRecommendListFragment.setVisibility(RecommendListFragment.Visibility.CLOSE);
            }

            @Override
            public void onScrollToBottom() {
                mRecommendListFragment.setVisibility(RecommendListFragment.Visibility.OPEN);
            }
        });
        // Long clicks are consumed and disabled, so no text selection or context menu appears on
        // the page.
        mWebView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });
        mWebView.setLongClickable(false);

        // The JS client wraps the WebView so that onPageFinished can ask it for the page body
        // text; the text comes back through mJSListener.
        mWebView.setWebViewClient(new mWebViewClient());
        mJsClient = new BlogJSClient(mWebView, mJSListener);
        WebSettings setting = mWebView.getSettings();
        setting.setJavaScriptEnabled(true);
        // LOAD_NO_CACHE fetches every load from the network. Pinch zoom is enabled without the
        // on-screen zoom buttons.
        setting.setCacheMode(WebSettings.LOAD_NO_CACHE);
        setting.setSupportZoom(true);
        setting.setBuiltInZoomControls(true);
        setting.setDisplayZoomControls(false);

        mWebView.setWebChromeClient(myWebChromeClient);

        setting.setPluginState(WebSettings.PluginState.ON);
        mContentsLayout.addView(mWebView);

        // The load runs 500 ms later on the main handler. For OMIA, "?sessionKey=" or
        // "&sessionKey=" is chosen by whether the URL already contains a "?", then "&order=true"
        // or "&order=false" is added by paid status. For example, a URL without a query becomes
        // "<url>?sessionKey=S1&order=false". The result becomes mOmiaArticleHomeUrl, the host
        // later links are compared with, and it is loaded with the omiapass header.
        mHandler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                if (mUrl != null)
                {
                    if (mIsOmiaArticle) {
                        String order = PersonalLogic.getInstance().isPaidUser(SystemManager.getInstance().getCurrentUser()) ? "true" : "false";
                        String sessionId = UserPreferencesManager.getInstance().getSessionId();
                        //開頭字串問號有無 question-mark(?)
                        String apiPostFix = mUrl.contains("?") ? "&sessionKey=" : "?sessionKey=";
                        apiPostFix += sessionId + "&order=" + order;
                        mUrl += apiPostFix;

                        final Map<String, String> extraHeaders = new HashMap<String, String>();
                        mOmiaArticleHomeUrl = mUrl;
                        extraHeaders.put("omiapass", "OMIAPASS_PLACEHOLDER");
                        mWebView.loadUrl(mUrl, extraHeaders);
                    } else {
                        mWebView.loadUrl(mUrl);
                    }

                }
            }
        }, 500);

        // Added after the WebView into the same FrameLayout, so the panel is drawn on top of the
        // page.
        addBlogRecommendFragment();
    }

    /**
     * commitAllowingStateLoss lets the add go through even when the activity state has already
     * been saved.
     */
    private void addBlogRecommendFragment() {
        getSupportFragmentManager().beginTransaction().add(R.id.blog_article_reader_contents_layout, mRecommendListFragment).commitAllowingStateLoss();
    }

    /**
     * Stores the WebView history in the bundle so that onRestoreInstanceState can bring it back.
     */
    @Override
    protected void onSaveInstanceState (Bundle outState)
    {
        super.onSaveInstanceState(outState);
        mWebView.saveState(outState);
    }

    @Override
    protected void onRestoreInstanceState (Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
        mWebView.restoreState(savedInstanceState);
    }

    /**
     * Landscape switches the window to fullscreen and portrait switches it back. Each case clears
     * the opposite flag first, so the two flags are never set together. The fragment's weak
     * reference is then pointed at this instance again.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        switch (newConfig.orientation) {
            // 全屏显示
            case Configuration.ORIENTATION_LANDSCAPE:
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                break;
            // 非全屏显示
            case Configuration.ORIENTATION_PORTRAIT:
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                break;
            default:
                break;
        }

        if (mRecommendListFragment != null) {
            mRecommendListFragment.setActivityWeakRef(this);
        }
    }

    /**
     * Walks the running processes and starts the download task only when this process's name is
     * the package name plus ".reader". In any other process nothing is started.
     */
    private void restartDownloadQueue() {
        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = am.getRunningAppProcesses();
        if (null != runningAppProcesses && runningAppProcesses.size() > 0) {
            Iterator iter = am.getRunningAppProcesses().iterator();
            while (iter.hasNext()) {

                ActivityManager.RunningAppProcessInfo runapinfo =
                        (ActivityManager.RunningAppProcessInfo) iter.next();
                if (runapinfo.pid == android.os.Process.myPid() &&
                        (getPackageName() + ".reader").equals(runapinfo.processName)) {
                    DownloadLogic.getInstance().startDownloadTask();
                    break;
                }
            }
        }
    }

    /**
     * A RuntimeException from super.onStart is printed and the activity finishes instead of
     * crashing.
     */
    @Override
    protected void onStart() {
        try {
            super.onStart();
        } catch (RuntimeException e) {
            e.printStackTrace();
            finish();
        }
    }

    /**
     * Both loader helpers post to the main handler, so they can be called from any thread. Before
     * the handler or the loader view exists they do nothing.
     */
    private void startLoadingView() {
        if(mHandler != null && mEmptyLoadingView != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mEmptyLoadingView.setVisibility(View.VISIBLE);
                    Animation loadingAnimation = AnimationUtils.loadAnimation(HBApplication.getAppContext(), R.anim.rotate_infinite);
                    mEmptyLoadingView.startAnimation(loadingAnimation);
                }
            });
        }
    }

    private void stopLoadingView() {
        if(mHandler != null && mEmptyLoadingView != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mEmptyLoadingView.setVisibility(View.GONE);
                    mEmptyLoadingView.clearAnimation();
                }
            });
        }
    }

    private void debugLog(String strOut)
    {
        Log.d("DeBug", this.getClass().getSimpleName()+" "+strOut);
    }

    //////////////////////////
    // Life Cycle Event Call
    //////////////////////////
    @Override
    protected void onResume()
    {
        // The read interval restarts only when coming back from a pause; the first resume keeps
        // the start time set in onCreate.
        super.onResume();
        mWebView.onResume();
        if(mIsOnPause)
            startTime = System.currentTimeMillis();

        mIsOnPause = false;
    }

    /**
     * TTS is stopped before the WebView pauses. For a non-empty blog id, a read log from startTime
     * to now is written: a resume at 10000 ms and a pause at 70000 ms log a 60-second interval.
     */
    @Override
    protected void onPause()
    {
        ttsStop();
        mWebView.onPause();
        mIsOnPause = true;
        if (mBlogId != null && mBlogId.length() > 0) {
            endTime = System.currentTimeMillis();
            BookLogManager.getInstance().saveBlogReadLog(mBlogId, mBookId, mCategoryId, startTime, endTime);
        }
        super.onPause();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
    }

    /**
     * Writes the final read log only when no pause has already written one. It then unregisters
     * the bus handler and the OTP receiver before destroying the WebView.
     */
    @Override
    protected void onDestroy()
    {
        if (!mIsOnPause && mBlogId != null && mBlogId.length() > 0) {
            endTime = System.currentTimeMillis();
            BookLogManager.getInstance().saveBlogReadLog(mBlogId, mBookId, mCategoryId, startTime, endTime);
        }

        if (isOTTORegistered) {
            isOTTORegistered = false;
            BusProvider.getInstance().unregister(mEventBusHandler);
        }
        CommunicationsManager.getInstance().unRegisterReceiver(session2OtpReceiver);
        mWebView.onDestroy();
        super.onDestroy();
    }

    private void onBackPress()
    {
        if (mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            finish();

        }
    }

    /**
     * Every exit goes through here: the back button, the close button, intent links and store
     * redirects. Each call therefore sends the close analytics event with the current category and
     * label.
     */
    @Override
    public void finish() {
        if (activityWeakRef != null) {
            activityWeakRef = null;
        }

        ga_action = getString(R.string.action_close);
        HBApplication.setFirebaseLogEvent(ga_category, ga_action, ga_label, "");

        super.finish();
    }

    ////////////////////////////////
    //eventBus
    ////////////////////////////////

    private final Object mEventBusHandler = new Object() {

        // Otto delivers events to the @Subscribe methods of this registered object. Each method
        // forwards to the activity method of the same name.
        @Subscribe
        public void onNotifyRequestEventGetRecommendData(RequestEventGetRecommendData event) {
            BlogArticleReaderActivity.this.onNotifyRequestEventGetRecommendData(event);
        }

        @Subscribe
        public void onNotifyRequestEventGetOMIAEventArticleRecommend(RequestEventGetOMIAEventArticleRecommend event) {
            BlogArticleReaderActivity.this.onNotifyRequestEventGetOMIAEventArticleRecommend(event);
        }

        @Subscribe
        public void onRequestEventGetSingleBook(RequestEventGetSingleBook event) {
            BlogArticleReaderActivity.this.onRequestEventGetSingleBook(event);
        }
    };

    /**
     * Routes link taps and page starts by URL content. onPageFinished reveals the content and, for
     * blogs, starts the body text extraction.
     */
    private class mWebViewClient extends WebViewClient
    {

        /**
         * Returning true keeps the WebView from loading the URL itself. Only the plain blog branch
         * hands the decision back to the default WebViewClient behaviour.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            if (url.contains("intent://")){
                Pattern p = Pattern.compile("[^-?0-9]+");
                String fixedUrl = p.matcher(url).replaceAll(" ");

                fixedUrl = fixedUrl.trim();
                List<String> splitString = Arrays.asList(fixedUrl.split(" "));
                if (splitString != null && splitString.size() > 0){

                    Intent refresh = new Intent("com.cyvoria.eReader.action.BLOG_BOOKINFO");
                    refresh.putExtra("bookId",  splitString.get(0));
                    LocalBroadcastManager.getInstance(BlogArticleReaderActivity.this).sendBroadcast(refresh);

                    finish();
                } else {
                    mWebView.loadUrl(mUrl);
                }

                return  true;
            }

            // Store, magazine, link-shortener and bookshop links open in the in-app store, except
            // the bookshop's Book/index path. The WebView stays on the current page.
            if (url.contains("bookstore.example")
                    || url.contains("magazine.example")
                    || url.contains("bit.ly")
                    || (url.contains("www.bookshop.example") && !url.contains("www.bookshop.example/Book/index/"))) {
                SystemManager.getInstance().gotoBookStore(BlogArticleReaderActivity.this, url, "");
            } else if (url.contains("hamibookarbook")) {
                // The AR action runs when login is not required or the user is logged in. A
                // logged-out user under a login requirement gets the login dialog instead.
                if (!needLogin || (needLogin && PersonalLogic.getInstance().isLogin())) { // 只在不需要登入或已經登入後並且支援AR才做這個動作
                    if (BuildFlag.SUPPORT_AR) {
                        Uri uri = Uri.parse(url);
                        String bookId = uri.getQueryParameter("bookid");
                        String scenId = uri.getQueryParameter("sceneid");
                        String zipId = uri.getQueryParameter("zipid");
                        String accountId = SystemManager.getInstance().getCurrentUser();
                        UserPreferencesManager.MissionToken token = UserPreferencesManager.getInstance().getMissionAuthToken(accountId);
                        // Without a stored mission auth token the tap does nothing.
                        if (token == null)
                            return true;
                        // The deep link path holds, in order: scene id, account id, auth token,
                        // CSRF token, book id, 0, zip id, 0, and finally 0 when login is required
                        // or 1 when it is not. The three ids come from the tapped link's query.
                        String AR_URL = "hamiar://ar_type_01/" + scenId+ "/";
                        AR_URL += accountId + "/";
                        AR_URL += token.getX_AUTH_TOKEN() + "/";
                        AR_URL += token.getX_CSRF_TOKEN() + "/";
                        AR_URL += bookId + "/";
                        AR_URL += "0/";
                        AR_URL += zipId + "/";
                        AR_URL += "0/";
                        AR_URL += needLogin ? "0" : "1";

                        // The intent targets only the AR viewer package. If that app is missing,
                        // ActivityNotFoundException sends the user to its store page through
                        // SystemManager.
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(AR_URL));
                        intent.setPackage("com.weldevan.arViewer");
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                        // 嘗試執行Intent
                        try {
                            startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            Log.e("HamiAR", "No Activity found to handle intent: " + e.getMessage());
                            {
                                //到商店尋找AR App
                                SystemManager.getInstance().findAppInPlayStore(BlogArticleReaderActivity.this, "com.weldevan.arViewer");
                            }
                        }
                    } else {
                        Toast.makeText(BlogArticleReaderActivity.this,
                                getString(R.string.ar_book_device_not_match_requirement),
                                Toast.LENGTH_LONG).show();
                    }
                } else if (needLogin && !PersonalLogic.getInstance().isLogin()) { // 需要登入但卻沒有登入
                    BookLogic.getInstance().showDialogForLogin(BlogArticleReaderActivity.this, 2);
                }
            } else {
                // For OMIA, links on another host open in an external viewer. Same-host links are
                // reloaded inside the WebView with the omiapass header, so the header goes with
                // each in-site page.
                if (mIsOmiaArticle) {

                    // 比較網址的主機名稱
                    if (!RecommendListFragment.isSameHost(url, mOmiaArticleHomeUrl)) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(intent);
                        return true;
                    }

                    final Map<String, String> extraHeaders = new HashMap<String, String>();
                    extraHeaders.put("omiapass", "OMIAPASS_PLACEHOLDER");
                    mWebView.loadUrl(url, extraHeaders);
                } else {
                    return super.shouldOverrideUrlLoading(view, url);
                }

            }

            return true;
        }

        /**
         * Catches store links that shouldOverrideUrlLoading does not see, such as URLs passed to
         * loadUrl. It opens them in the store and finishes the reader.
         */
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon)
        {
            Log.d("###", "onPageStarted host:" + Uri.parse(url).getHost());
            if (url.contains("bookstore.example")
                    || url.contains("magazine.example")
                    || url.contains("bit.ly")
                    || (url.contains("www.bookshop.example") && !url.contains("www.bookshop.example/Book/index/"))) {
                SystemManager.getInstance().gotoBookStore(BlogArticleReaderActivity.this, url, "");
                finish();
            } else {
                super.onPageStarted(view, url, favicon);
            }
        }

        @Override
        public void onPageFinished(WebView view, String url)
        {
            // Posted to the main handler. For blog articles it requests the body text for TTS;
            // OMIA pages do not request it here.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mContentsLayout.setVisibility(View.VISIBLE);
                    mEmptyLayout.setVisibility(View.GONE);
                    if(!mIsOmiaArticle) {
                        getBlogContent();
                    }
                    stopLoadingView();
                }
            });
        }
    }

    /**
     * Swaps the WebView for a page's fullscreen custom view, such as HTML5 video, in the same
     * parent view, and swaps it back when the custom view is hidden.
     */
    private class MyWebChromeClient extends WebChromeClient {
        // For Full Screen HTML5 Video
        private View myView = null;
        private CustomViewCallback myCallback = null;

        /**
         * If a custom view is already showing, the new request is refused: the current one is
         * reported hidden and its callback cleared. myView stays set, so onHideCustomView can
         * still restore the WebView.
         */
        public void onShowCustomView(View view, CustomViewCallback callback) {
            // if a view already exists then terminate it
            if (myCallback != null) {
                myCallback.onCustomViewHidden();
                myCallback = null;
                return;
            }

            ViewGroup parent = (ViewGroup) (mWebView.getParent());
            parent.removeView(mWebView);
            parent.addView(view);
            myView = view;
            myCallback = callback;
        }

        @Override
        public void onHideCustomView() {
            // Restores the WebView only when a custom view was shown, then sets the chrome client
            // on the restored WebView again.
            if (myView != null) {
                if (myCallback != null) {
                    myCallback.onCustomViewHidden();
                    myCallback = null;
                }

                ViewGroup parent = (ViewGroup) (myView.getParent());
                parent.removeView(myView);
                parent.addView(mWebView);
                mWebView.setWebChromeClient(myWebChromeClient);
                myView = null;
            }
        }
    }

    ////////////////////////////
    //底部 部落格文章推薦文章
    ///////////////////////////
    public static class RecommendListFragment extends BaseFragment implements BlogRecommendListAdapter.OnItemClickListener {


        /**
         * Bottom panel listing recommended articles. An arrow bar expands or collapses the list,
         * and a close button hides the panel for the rest of the fragment's life. Its visibility
         * is a three-state machine driven by refresh, the scroll callbacks and the arrow.
         */
        private View mRootView;
        private RecyclerView mRecommendListRv;


        private ImageView mArrowImageView;
        private LinearLayout mArrowLayout;

        private ImageView mCloseImageView;
        private LinearLayout mCloseLayout;

        private BlogRecommendListAdapter blogRecommendListAdapter;

        /**
         * Weak reference to the hosting activity, so clicks can reset its TTS controls without
         * keeping it alive. It is updated after configuration changes.
         */
        private WeakReference<BlogArticleReaderActivity> activityWeakRef;

        /**
         * Arrow drawables loaded from the application context when the fragment is constructed;
         * OPEN shows the down arrow and CLOSE the up arrow.
         */
        private Drawable arrowDown = HBApplication.getAppContext().getResources().getDrawable(R.drawable.icon_arrowdw3);
        private Drawable arrowUp = HBApplication.getAppContext().getResources().getDrawable(R.drawable.icon_arrowup3);

        private enum Visibility {
            OPEN, CLOSE, GONE
        }

        private Visibility mVisibility;
        /**
         * State requested while the list is still empty; refresh applies it once data arrives. It
         * starts as CLOSE, so the first data shows only the collapsed bar.
         */
        private Visibility mNextVisibility = Visibility.CLOSE; // 未来的状态

        /**
         * Once set by the close button, every later setVisibility call returns at once.
         */
        private boolean isHidedByUser = false; //一旦按下關閉則不再出現.


        public static RecommendListFragment getInstance(BlogArticleReaderActivity activity) {
            RecommendListFragment fragment = new RecommendListFragment();
            fragment.setActivityWeakRef(activity);
            return fragment;
        }

        public void setActivityWeakRef(BlogArticleReaderActivity activity) {
            activityWeakRef = new WeakReference<>(activity);
        }

        /**
         * The panel starts in GONE, with the root view hidden and an adapter holding null data.
         * Until refresh supplies items, setVisibility only records requests.
         */
        @Nullable
        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            mRootView = inflater.inflate(R.layout.layout_blog_recommend_list, null);
            mRecommendListRv = mRootView.findViewById(R.id.rv_recommend_list);
            mArrowImageView = mRootView.findViewById(R.id.iv_arrow);
            mCloseImageView = mRootView.findViewById(R.id.iv_close);
            mArrowLayout = mRootView.findViewById(R.id.layout_arrow);
            mCloseLayout = mRootView.findViewById(R.id.layout_close);


            // The arrow toggles between OPEN and CLOSE. In GONE a tap does nothing.
            mArrowLayout.setOnClickListener(v -> {
                switch (mVisibility) {
                    case OPEN:
                        setVisibility(Visibility.CLOSE);
                        break;
                    case CLOSE:
                        setVisibility(Visibility.OPEN);
                        break;
                }
            });

            // Close hides the root view directly without changing mVisibility; from then on the
            // flag blocks every state change.
            mCloseLayout.setOnClickListener(v -> {
                mRootView.setVisibility(View.GONE);
                isHidedByUser = true;
            });

            mVisibility = Visibility.GONE;
            mRootView.setVisibility(View.GONE); // 起始状态

            // A one-column grid acts as a vertical list. The dividers are 2 px tall with no
            // margins.
            LinearLayoutManager layoutManager = new GridLayoutManager(getActivity(), 1);
            layoutManager.setOrientation(RecyclerView.VERTICAL);
            mRecommendListRv.setLayoutManager(layoutManager);
            RVItemDecoration dividerItemDecoration = new RVItemDecoration(getActivity());
            dividerItemDecoration.setDividerHeight(2);
            mRecommendListRv.addItemDecoration(dividerItemDecoration);
            blogRecommendListAdapter = new BlogRecommendListAdapter(null, this);
            mRecommendListRv.setAdapter(blogRecommendListAdapter);

            return mRootView;
        }

        /**
         * Stops the current TTS and hides the menu button before the next article loads. For
         * blogs, the item loads in the WebView, new recommendations are fetched, and the clicked
         * position value is passed as the blog id to both calls. The download history uses local
         * book info when it exists; otherwise the single book is requested and
         * onRequestEventGetSingleBook logs it later.
         */
        @Override
        public void onItemClick(int position, String bookId, String url) {
            if (activityWeakRef != null && activityWeakRef.get() != null) {
                // 转场前一切保持如初
                if (activityWeakRef.get().mBtnPopupMenu != null) {
                    activityWeakRef.get().mBtnPopupMenu.setVisibility(View.GONE);
                }
                activityWeakRef.get().setTTSPlayBtnToPlay();
                activityWeakRef.get().ttsStop();

                if (!mIsOmiaArticle) {
                    if (url != null) {
                        mWebView.loadUrl(url);
                    }

                    SyncDataLogic.getInstance().getRecommenderV5(position, 3);

                    BlogArticleReaderActivity.saveOpenLog(String.valueOf(position), bookId, mCategoryId);

                    //推薦點進來要紀錄下載歷程
                    String userId = SystemManager.getInstance().getCurrentUser();
                    BookInfo bookInfo = BookLogic.getInstance().getBookInfo(userId, bookId);
                    if (bookInfo != null) {
                        sendUserDownloadLog(bookId, bookInfo.getBookPackageId(), false);
                    } else {
                        // Sets the main activity's isBlogArticleCheck flag before requesting the
                        // single book.
                        HBApplication.getInstance().getMainActivity().isBlogArticleCheck = true;
                        List<String> bookIdList = new ArrayList<String>();
                        bookIdList.add(bookId);
                        SyncDataLogic.getInstance().getSingleBookV5("blogRecommend", bookIdList);
                    }

                } else {
                    //OMIA data
                    boolean order = PersonalLogic.getInstance().isPaidUser(SystemManager.getInstance().getCurrentUser());
                    if (order) {
                        // Paid users only. Items on another host load directly. Same-host items
                        // get the session query and the omiapass header, as on the first load, and
                        // become the new home URL for later host checks.
                        if (url != null && !isSameHost(url, mOmiaArticleHomeUrl)) {
                            mWebView.loadUrl(url);
                        } else if (url != null) {
                            boolean orderBoolean = PersonalLogic.getInstance().isPaidUser(SystemManager.getInstance().getCurrentUser());
                            String orderString = orderBoolean ? "true" : "false";
                            String sessionId = UserPreferencesManager.getInstance().getSessionId();
                            //開頭字串問號有無 question-mark(?)
                            String apiPostFix = url.contains("?") ? "&sessionKey=" : "?sessionKey=";
                            apiPostFix += sessionId + "&order=" + orderString;
                            url += apiPostFix;

                            final Map<String, String> extraHeaders = new HashMap<String, String>();
                            extraHeaders.put("omiapass", "OMIAPASS_PLACEHOLDER");
                            mWebView.loadUrl(url, extraHeaders);
                            mOmiaArticleHomeUrl = url;
                        }

                        // Recommendations are requested again using the article's book id from the
                        // intent.
                        if (mBookId != null && mBookId.length() > 0) { //有訂購的user才要呼推薦api
                            String sessionId = UserPreferencesManager.getInstance().getSessionId();
                            String userId = SystemManager.getInstance().getCurrentUser();
                            GetOMIAEventArticleRecommendRequestParam param = new GetOMIAEventArticleRecommendRequestParam(sessionId, userId, mBookId);
                            SyncDataLogic.getInstance().getOMIAEventArticleRecommend(param);
                        }

                        BlogArticleReaderActivity.saveOpenLog(String.valueOf(position), bookId, mCategoryId);

                        // OMIA items log download history with no package id and type 3.
                        sendUserDownloadLog(bookId, null, true);

                    }
                }
            }

        }

        /**
         * Compares hosts without regard to case, so hosts "Example.org" and "example.org" match. A
         * null input, or a URL with no host, gives false, and shouldOverrideUrlLoading then opens
         * such OMIA links externally.
         */
        private static boolean isSameHost(String url, String baseUrl) {
            if (url == null || baseUrl == null) {
                return false;
            }
            String host = Uri.parse(url).getHost();
            return host != null && host.equalsIgnoreCase(Uri.parse(baseUrl).getHost());
        }

        /**
         * Replaces the list data, creating the adapter only if onCreateView has not already done
         * so, then applies the pending state in mNextVisibility.
         */
        public void refresh(List<ServerRecommendData.RecommendData> dataList) {
            if (blogRecommendListAdapter == null) {
                blogRecommendListAdapter = new BlogRecommendListAdapter(dataList, this);
                mRecommendListRv.setAdapter(blogRecommendListAdapter);
            } else {
                blogRecommendListAdapter.setData(dataList);
            }

            setVisibility(mNextVisibility);
        }


        // 优化refresh()的显示跟隐藏
        public void setVisibility(Visibility visibility) {


            // With no items, the request is saved rather than applied. Otherwise a change is
            // applied only when it differs from the current state. OPEN shows the list with the
            // down arrow, CLOSE shows only the bar with the up arrow, and GONE hides the whole
            // panel.
            if (isHidedByUser) return;

            if (blogRecommendListAdapter.getItemCount() == 0) {
                mNextVisibility = visibility;
                return;
            }

            if (visibility != mVisibility) { // 保证两次的visibility不相同 防止卡顿
                switch (visibility) {
                    case OPEN:
                        mVisibility = visibility;
                        mRootView.setVisibility(View.VISIBLE);
                        mArrowImageView.setImageDrawable(arrowDown);
                        mRecommendListRv.setVisibility(View.VISIBLE);
                        break;
                    case CLOSE:
                        mVisibility = visibility;
                        mArrowImageView.setImageDrawable(arrowUp);
                        mRootView.setVisibility(View.VISIBLE);
                        mRecommendListRv.setVisibility(View.GONE);
                        break;
                    case GONE:
                        mVisibility = visibility;
                        mRootView.setVisibility(View.GONE);
                        break;
                }

            }
        }
    }



    /**
     * Converts dp to px by multiplying by densityDpi / 160 and truncating. For example, 40 dp at
     * 480 dpi is 40 × 3.0 = 120 px, and 12 dp at 420 dpi is 31.5, truncated to 31. It returns 0
     * while mWebView is null.
     */
    private int getDensityDependentValue(int val) {
        float density = getResources().getDisplayMetrics().densityDpi / 160.0f;
        int transferredValue = 0;
        float tempFloat = val * density;
        if (mWebView != null) {
            transferredValue = (int)tempFloat;
        }
        return transferredValue;
    }

    /**
     * Single listener for the menu button and the three popup buttons, told apart by which view
     * was clicked.
     */
    private View.OnClickListener mPopupMenuClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if ( v == mBtnPopupMenu) {
                togglePopupMenu();
            } else if ( v == mPopupBtnTTSPlay) {
                toggleTTS();
            } else if ( v == mPopupBtnTTSStop) {
                setTTSPlayBtnToPlay();
                ttsStop();
            } else if (v == mPopupBtnTTSSpeed) {
                boolean isPlaying;
                mPopupBtnTTSSpeed.setEnabled(false);
                // 朗讀中斷切換速率
                if (ttsIsPlaying()) {
                    // Speed change while speaking: a click on the play button pauses speech, and
                    // after the rate changes a second click 500 ms later resumes it. The speed
                    // button stays disabled in between, so taps cannot overlap.
                    mPopupBtnTTSPlay.performClick();
                    setTTSPlayBtnToPlay();
                    isPlaying = true;
                } else {
                    isPlaying = false;
                }

                final float currentRate = UserPreferencesManager.getInstance().getPrefTTSSpeechRate();
                // The next rate wraps around the list. A current rate of 1.5 at index 2 becomes
                // 2.0 at index 3, and 0.8 at index 5 wraps to 1.0 at index 0. A saved rate not in
                // the list gives index -1, so the cycle restarts at 1.0.
                int rateIndex = mTtsSeppdRateList.indexOf(currentRate); // 指定值的索引
                int nextRateIndex = (rateIndex + 1) % mTtsSeppdImageList.size();
                mPopupBtnTTSSpeed.setImageResource(mTtsSeppdImageList.get(nextRateIndex));
                final float speechRate = mTtsSeppdRateList.get(nextRateIndex);

                // The new rate is saved even when the player is not ready, so initTTSMenu shows it
                // for the next article.
                UserPreferencesManager.getInstance().setPrefTTSSpeechRate(speechRate);

                if(isTTSReady()) {
                    mTTS.setSpeechRate(speechRate); // 设置当前速度
                }

                //可能會沒有成功下載tts而會是null TTSMenu 會来不及capture到
                if (mPopupBtnTTSPlay != null) {
                    mHandler.postDelayed(() ->{
                        if (isPlaying) {
                            mPopupBtnTTSPlay.performClick();
                            setTTSPlayBtnToPause();
                        }
                        mPopupBtnTTSSpeed.setEnabled(true);
                    }, 500);
                }
            }
        }
    };

    /**
     * Start and stop update both the play icon and the menu icon and track mIsPlayTTS, but only
     * while the activity is not paused.
     */
    private BlogTTSPlayer.BlogTTSPlayerListener mTTSListener = new BlogTTSPlayer.BlogTTSPlayerListener() {

        @Override
        public void onPlayStart() {
            if (!mIsOnPause) {
                setAllTTSMenuStatus(true);
                if (!mIsPlayTTS) {
                    mIsPlayTTS = true;
                }
            }
        }

        @Override
        public void onPlayStop() {
            if (!mIsOnPause) {
                setAllTTSMenuStatus(false);
                if (mIsPlayTTS) {
                    mIsPlayTTS = false;
                }
            }
        }

        @Override
        public void onPlayFinish() {
        }
    };


    /**
     * Receives the page text from the JS client. The player is created or updated first, so the
     * menu buttons built afterwards always have a player to control.
     */
    private BlogJSClient.BlogJSClientListener mJSListener = new BlogJSClient.BlogJSClientListener() {
        @Override
        public void onGetBodyText(String strContent)
        {
            Log.d("###", "Blog Content:" + strContent);
            initTTS(strContent);
            initTTSMenu();
        }
    };

    ///////////////
    // Custom method
    ///////////////
    private void togglePopupMenu()
    {
        // Syncs the play/pause icon with the player, then shows the popup above the menu button.
        if (mIsCanPlayTTS == false) return;
        mHandler.post(new Runnable() {
            @Override
            public void run()
            {
                if(ttsIsPlaying()) {
                    setTTSPlayBtnToPause();
                } else {
                    setTTSPlayBtnToPlay();
                }
                PopupAnimation.showAtLocationByTop(mPopupWindow, mBtnPopupMenu);
            }
        });
    }

    /**
     * Pauses while speaking; otherwise calls addQueue to start or continue. This needs mTTS to
     * exist, which holds because the play button is only built after initTTS has run.
     */
    private void toggleTTS()
    {
        if(ttsIsPlaying()) { // 正在讀時
            ttsPause();
        } else {
            mTTS.addQueue();
        }
    }
    /**
     * Stop and pause do nothing until the player exists and reports ready.
     */
    private void ttsStop()
    {
        if(!isTTSReady()){
            return;
        }
        mTTS.stop();
    }

    private void ttsPause()
    {
        if(!isTTSReady()){
            return;
        }
        mTTS.pause();
    }

    /**
     * Keeps one player per activity; later pages only replace its text.
     */
    private void initTTS(String strContent)
    {
        if (mTTS == null) {
            mTTS = new BlogTTSPlayer(BlogArticleReaderActivity.this, mTTSListener, strContent);
        } else {
            mTTS.setBlogContent(strContent);
        }
    }

    private void setAllTTSMenuStatus(boolean isPlay)
    {
        if(isPlay) { // 正在讀
            setTTSPlayBtnToPause();
            setTTSMenuToPlaying();
        } else {
            setTTSPlayBtnToPlay();
            setTTSMenuToNoPlay();
        }
    }

    private boolean isTTSReady() {
        if (mTTS == null || !mTTS.isReady()) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * A missing or unready player counts as an empty queue.
     */
    private boolean isTTSQueueEmpty() {
        if (mTTS == null || !mTTS.isReady() || mTTS.isQueueEmpty()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Playing requires a ready player, so a null player reads as not playing.
     */
    private boolean ttsIsPlaying() {
        if (isTTSReady() && mTTS.isPlaying() ) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Opens a dialog activity. A RESULT_OK reply for DIALOG_REQUEST makes onActivityResult call
     * TTSPlayer.install.
     */
    private void showTTSIsNoInstalledDialog()
    {
        mHandler.post(new Runnable() {
            @Override
            public void run()
            {
                Intent i = new Intent(BlogArticleReaderActivity.this, BlogArticleDialogActivity.class);
                BlogArticleReaderActivity.this.startActivityForResult(i, DIALOG_REQUEST);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);

        if(requestCode == DIALOG_REQUEST){
            if(resultCode == RESULT_OK) {
                TTSPlayer.install(this);
            }
        }
    }


    /**
     * These four setters post their icon changes to the main thread. They return early while TTS
     * is disabled or before initTTSMenu has created the buttons.
     */
    private void setTTSPlayBtnToPlay()
    {
        if (mIsCanPlayTTS == false || mPopupBtnTTSPlay == null) return;
        mHandler.post(new Runnable() {
            @Override
            public void run()
            {
                mPopupBtnTTSPlay.setImageResource(R.drawable.tts_play_btn);
            }
        });
    }

    public void setTTSPlayBtnToPause()
    {
        if (mIsCanPlayTTS == false || mPopupBtnTTSPlay == null) return;
        mHandler.post(new Runnable() {
            @Override
            public void run()
            {
                mPopupBtnTTSPlay.setImageResource(R.drawable.tts_pause_btn);
            }
        });
    }

    public void setTTSMenuToPlaying()
    {
        if (mIsCanPlayTTS == false || mBtnPopupMenu == null) return;
        mHandler.post(new Runnable() {
            @Override
            public void run()
            {
                mBtnPopupMenu.setImageResource(R.drawable.tts_voice);
            }
        });
    }

    public void setTTSMenuToNoPlay()
    {
        if (mIsCanPlayTTS == false || mBtnPopupMenu == null) return;
        mHandler.post(new Runnable() {
            @Override
            public void run()
            {
                mBtnPopupMenu.setImageResource(R.drawable.tts_no_voice);
            }
        });
    }

    // 初始化TTS 選單.
    private void initTTSMenu()
    {
        // Rebuilds the floating menu button each time body text arrives, removing the previous
        // button first so only one is attached. The button is 40×40 dp, placed 12 dp from the left
        // and 50 dp above the bottom. The popup is 40×150 dp and holds the play, stop and speed
        // buttons.
        mHandler.post(new Runnable() {
            @Override
            public void run()
            {
                int nTTSMenuWidthPx  = getDensityDependentValue(40);
                int nTTSMenuHeightPx = getDensityDependentValue(40);
                int nTTSMenuLeftPx   = getDensityDependentValue(12);
                int nTTSMenuButtomPx = getDensityDependentValue(50);
                if (mBtnPopupMenu != null) {
                    mContentsLayout.removeView(mBtnPopupMenu);
                }
                mBtnPopupMenu = new ImageView(BlogArticleReaderActivity.this);
                mBtnPopupMenu.setImageResource(R.drawable.tts_no_voice);
                mBtnPopupMenu.setVisibility(View.VISIBLE);
                FrameLayout.LayoutParams btnParams = new FrameLayout.LayoutParams(nTTSMenuWidthPx, nTTSMenuHeightPx);
                btnParams.gravity = Gravity.BOTTOM | Gravity.LEFT;
                btnParams.leftMargin = nTTSMenuLeftPx;
                btnParams.bottomMargin = nTTSMenuButtomPx;
                mContentsLayout.addView(mBtnPopupMenu, btnParams);

                int nWidth  = getDensityDependentValue(40);
                int nHeight = getDensityDependentValue(150);
                mPopupWindow = PopupAnimation.getPopupAnimation(BlogArticleReaderActivity.this, R.layout.reader_popup_epub_blog, nWidth, nHeight);
                View view = mPopupWindow.getContentView();
                mPopupBtnTTSPlay  = (ImageView)view.findViewById(R.id.btn_tts_play);
                mPopupBtnTTSStop  = (ImageView)view.findViewById(R.id.btn_tts_stop);
                mPopupBtnTTSSpeed  = (ImageView)view.findViewById(R.id.btn_tts_speed);

                // These drawables are listed in the same order as the rates below, which keeps the
                // two parallel lists aligned.
                int nBtnResId1 = R.drawable.speed_10;
                int nBtnResId2 = R.drawable.speed_12;
                int nBtnResId3 = R.drawable.speed_15;
                int nBtnResId4 = R.drawable.speed_20;
                int nBtnResId5 = R.drawable.speed_05;
                int nBtnResId6 = R.drawable.speed_08;


                mTtsSeppdImageList.clear();
                mTtsSeppdImageList.add(nBtnResId1);
                mTtsSeppdImageList.add(nBtnResId2);
                mTtsSeppdImageList.add(nBtnResId3);
                mTtsSeppdImageList.add(nBtnResId4);
                mTtsSeppdImageList.add(nBtnResId5);
                mTtsSeppdImageList.add(nBtnResId6);

                mTtsSeppdRateList.clear();
                mTtsSeppdRateList.add(1.0f);//朗讀顯示->10
                mTtsSeppdRateList.add(1.2f);//朗讀顯示->12
                mTtsSeppdRateList.add(1.5f);//朗讀顯示->15
                mTtsSeppdRateList.add(2.0f);//朗讀顯示->20
                mTtsSeppdRateList.add(0.5f);//朗讀顯示->5
                mTtsSeppdRateList.add(0.8f);//朗讀顯示->08

                // Maps each rate to its drawable so the saved rate can be shown. A saved rate
                // missing from the map shows the 1.0 image. Float keys match only exact values,
                // such as the 1.2f the speed button saves.
                Map<Float, Integer> map = new HashMap<>();
                //key, value
                for (int i = 0; i < mTtsSeppdRateList.size(); i++) {
                    map.put(mTtsSeppdRateList.get(i), mTtsSeppdImageList.get(i));
                }

                float savedSpeeed = UserPreferencesManager.getInstance().getPrefTTSSpeechRate();
                Integer speedId = map.getOrDefault(savedSpeeed, nBtnResId1);
                if (speedId != null) {
                    mPopupBtnTTSSpeed.setImageResource(speedId);
                }



                mBtnPopupMenu.setOnClickListener(mPopupMenuClickListener);
                mPopupBtnTTSPlay.setOnClickListener(mPopupMenuClickListener);
                mPopupBtnTTSStop.setOnClickListener(mPopupMenuClickListener);
                mPopupBtnTTSSpeed.setOnClickListener(mPopupMenuClickListener);
            }
        });
    }

    /**
     * Asks the JS client for the page body; the answer arrives later in mJSListener.onGetBodyText.
     */
    private void getBlogContent()
    {
        mJsClient.getBodyText();
    }

    /**
     * Registers the receiver before sending the request, so broadcasts for the returned ticket
     * have somewhere to arrive.
     */
    private void getOTP() {
        IntentFilter filter = new IntentFilter(RequestType.SESSION_KEY_2_OTP.toString());
        CommunicationsManager.getInstance().registerReceiver(session2OtpReceiver, filter);
        session2OtpTicketId = SyncDataLogic.getInstance().sessionKey2OTP();
    }

    /**
     * Broadcasts for other tickets are dropped. Only SUCCEED stores the message as the OTP; the
     * other states just log.
     */
    private BroadcastReceiver session2OtpReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtil.i("BlogArticleReaderActivity", "onReceive intent : " + intent.toString());
            Bundle bundle = intent.getExtras();
            RequestEvent.SessionKey2OTP event = (RequestEvent.SessionKey2OTP) bundle.getSerializable("event");
            String message = bundle.getString("message");
            long ticketId = bundle.getLong("ticket");
            if (session2OtpTicketId != ticketId) return;
            switch (event) {
                case START:
                    LogUtil.i("BlogArticleReaderActivity", "SESSION_KEY_2_OTP START");
                    break;
                case SUCCEED:
                    LogUtil.i("BlogArticleReaderActivity", "SESSION_KEY_2_OTP SUCCEED");
                    OTPString = message;
                    break;
                case END:
                    LogUtil.i("BlogArticleReaderActivity", "SESSION_KEY_2_OTP END");
                    break;
                case ERROR:
                    LogUtil.i("BlogArticleReaderActivity", "SESSION_KEY_2_OTP ERROR");
                    break;
                default:
                    LogUtil.i("BlogArticleReaderActivity", "SESSION_KEY_2_OTP default");
                    break;
            }
        }
    };

    /**
     * Bus callbacks may arrive off the main thread, so results move to the UI thread. A failed,
     * null or empty result leaves the panel unchanged.
     */
    public void onNotifyRequestEventGetRecommendData(RequestEventGetRecommendData event) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {

                if(event.type == RequestEventGetRecommendData.EventType.SUCCESS) {
                    if(event.data != null) {
                        ServerRecommendData data = event.data;
                        final List<ServerRecommendData.RecommendData> dataList = data.getData();
                        if (dataList != null && dataList.size() > 0) {
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // 系统返回的话题列表不为空才去显示
                                    if (dataList != null && dataList.size() > 0) {
                                        mRecommendListFragment.refresh(dataList);
                                    }
                                }
                            });
                        }
                    }
                }
            }

        });
    }

    /**
     * Converts each rand_list article into a RecommendData. The BLOG intent and a null intent
     * produce no items, and any other intent value throws IllegalStateException.
     */
    public void onNotifyRequestEventGetOMIAEventArticleRecommend(RequestEventGetOMIAEventArticleRecommend event) {

        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    public void run() {
                        if(event.type == RequestEventGetOMIAEventArticleRecommend.EventType.SUCCESS) {
                            if(event.articles.getData() != null) {
                                List<ServerRecommendData.RecommendData> dataList = new ArrayList<>();

                                if (mArticleIntent != null) {
                                    switch (mArticleIntent) {
                                        case "OMIA":
                                            //OMIA
                                            ServerOMIAEventArticle article = event.articles;
                                            // article_id is parsed as an int, so a non-numeric id
                                            // throws NumberFormatException here.
                                            for (ServerOMIAEventArticle.ArticleData data : article.getData().getRand_list().getData()) {
                                                ServerRecommendData.RecommendData recommendData
                                                        = new ServerRecommendData.RecommendData(data.getArticle_title(),
                                                        data.getImage_url(), data.getProject_title(), data.getUrl(), Integer.parseInt(data.getArticle_id()), data.getBook_id());
                                                dataList.add(recommendData);
                                            }
                                            break;
                                        case "BLOG":
                                            //不處理
                                            break;
                                        default:
                                            throw new IllegalStateException("Unexpected value: " + mArticleIntent);
                                    }
                                }

                                if (dataList != null && dataList.size() > 0) {
                                    mHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // 系统返回的话题列表不为空才去显示
                                            mRecommendListFragment.refresh(dataList);
                                        }
                                    });
                                }
                            }
                        }

                    }

                });
            }

        });
    }

    /**
     * Handles the single-book reply requested by onItemClick. The message must split on "_" into
     * exactly three parts, and the middle part is the book id. For example, "a_123_b" looks up
     * book 123 and logs its download only if local book info for it now exists.
     */
    public void onRequestEventGetSingleBook(RequestEventGetSingleBook event) {
        if (event.type == RequestEventGetSingleBook.EventType.SUCCESS) {
            String[] sharedPrefString = event.message.split("_");
            if (sharedPrefString != null && sharedPrefString.length == 3) {
                String userId = SystemManager.getInstance().getCurrentUser();
                BookInfo bookInfo = BookLogic.getInstance().getBookInfo(userId, sharedPrefString[1]);
                if (bookInfo != null) {
                    sendUserDownloadLog(sharedPrefString[1], bookInfo.getBookPackageId(), mIsOmiaArticle);
                }
            }
        }
    }

    /**
     * Draws the divider over the area just below each visible child except the last. With height 2
     * and no margins, a child ending at y = 300 gets a full-width strip from 300 to 302.
     */
    private static class RVItemDecoration extends RecyclerView.ItemDecoration {

        private Drawable mDrawable;

        private int mDividerHeight = 0;

        private int marginLeft = 0;
        private int marginTop = 0;
        private int marginRight = 0;
        private int marginBottom = 0;

        private RVItemDecoration(Context context) {
            mDrawable = ContextCompat.getDrawable(context, R.drawable.rv_divider_blog_recommend_list);
        }

        public void setDividerHeight(int height) {
            mDividerHeight = height;
        }

        /**
         * Insets for the divider bounds: the left and right margins narrow it, and the top and
         * bottom margins shift its two edges down and up.
         */
        public void setDividerMargin(int left, int top, int right, int bottom) {
            marginLeft = left;
            marginTop = top;
            marginRight = right;
            marginBottom = bottom;
        }

        @Override
        public void onDrawOver(@NonNull Canvas c, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
            // save and restore keep the canvas state unchanged for any drawing that follows.
            c.save();
            int width = parent.getWidth();
            for (int i = 0, count = parent.getChildCount(); i < count - 1; i++) {
                View view = parent.getChildAt(i);
                mDrawable.setBounds(
                        marginLeft,
                        view.getBottom() + marginTop,
                        width - marginRight,
                        view.getBottom() + mDividerHeight - marginBottom
                );
                mDrawable.draw(c);
            }
            c.restore();
        }
    }

    //保存開啟文章的log
    private static void saveOpenLog(String blogId, String bookId, String category) {
        // Only a non-empty blog id produces the open analytics event and a stored open log. A null
        // category is stored as an empty string. The method is static so the fragment can call it
        // too.
        if (blogId != null && blogId.length() > 0) {
            ga_action = HBApplication.getAppContext().getString(R.string.action_open);
            HBApplication.setFirebaseLogEvent(ga_category, ga_action, ga_label, "");

            if (category == null) {
                category = "";
            }
            BookLogManager.getInstance().saveBlogOpenLog(blogId, bookId, category);
        }
    }

    //紀錄下載歷程
    public static void sendUserDownloadLog(String blogBookId, String bookPackageId, boolean isOmiaArticle) {
        // Builds query fragments for the download log. "&pkgid=" holds the book's package ids
        // joined by commas: rows P1, empty and P2 give "&pkgid=P1,P2". When a bookPackageId is
        // passed, the fragment is replaced outright by "&pkgid=<bookPackageId>". "&rent=" holds
        // all the user's package ids, or is "&rent=free" when the user has none.
        String userId = SystemManager.getInstance().getCurrentUser();

        String sessionId = UserPreferencesManager.getInstance().getSessionId();
        //訂購的packageId
        String packageIdString = "";
        // Each cursor is closed once its rows have been read.
        Cursor getPkgPkg = BookDBManager.getInst().getBookAllPackageIdNotFilter(userId, blogBookId);
        if (getPkgPkg != null) {
            if (getPkgPkg.getCount() > 0) {
                String tempString = "&pkgid=";
                getPkgPkg.moveToFirst();
                for (int i = 0; i < getPkgPkg.getCount(); i++) {
                    int phCol = getPkgPkg.getColumnIndex("packageId");
                    String pkgId = getPkgPkg.getString(phCol);
                    if (pkgId != null && !"".equals(pkgId)) {
                        // The comma goes in only after the first id, detected by the string still
                        // ending in "=". Empty ids are skipped, so rows that are all empty leave
                        // just "&pkgid=".
                        if (!tempString.endsWith("=")) {
                            tempString += ",";
                        }
                        tempString += pkgId;
                    }
                    getPkgPkg.moveToNext();
                }
                packageIdString = tempString;
            }
            getPkgPkg.close();
        }

        //有訂的packageId
        if (bookPackageId != null && bookPackageId.length() > 0) {
            packageIdString = "&pkgid=" + bookPackageId;
        }

        //租借的packageId
        String rentString = "&rent=free";
        // The user's package ids are joined the same way, with the same comma rule, into the rent
        // fragment.
        Cursor getRentPkg = BookDBManager.getInst().getUserAllPackageOnId(userId);
        if (getRentPkg != null) {
            if (getRentPkg.getCount() > 0) {
                String tempString = "&rent=";
                getRentPkg.moveToFirst();
                for (int i = 0; i < getRentPkg.getCount(); i++) {
                    int phCol = getRentPkg.getColumnIndex("packageId");
                    String pkgId = getRentPkg.getString(phCol);
                    if (pkgId != null && !"".equals(pkgId)) {
                        if (!tempString.endsWith("=")) {
                            tempString += ",";
                        }
                        tempString += pkgId;
                    }
                    getRentPkg.moveToNext();
                }
                rentString = tempString;
            }
            getRentPkg.close();
        }

        // Type 3 marks an OMIA article and 1 a blog article. The category comes from local book
        // info, or stays empty when there is none.
        int type = isOmiaArticle ? 3 : 1;
        String category = "";
        BookInfo bookInfo = BookLogic.getInstance().getBookInfo(userId, blogBookId);
        if (bookInfo != null) {
            category = bookInfo.getBook_category();
        }
        UserDownloadLogRequestParam userDownloadLogRequestParam = new UserDownloadLogRequestParam(userId, blogBookId, sessionId, packageIdString, rentString, type, category);
        SyncDataLogic.getInstance().sendUserDownloadLogV5(userDownloadLogRequestParam);
    }
}
