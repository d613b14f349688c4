/*
 * Builds the bookshelf home screen as a set of child fragments, chosen from the user's last
 * selected package, login state and layout style. refreshFilter removes every child fragment and
 * clears the containers. addModuleByDefaultOrder then picks a branch: it either stacks modules in
 * the scrolling moduleContainer, one generated FrameLayout each, or places a single full-height
 * view in lastSelectedContainer. A cursor loader on ID_MODULE_COMMON_LIST feeds syncCommonModule,
 * which deduplicates rows into commonModuleAttrList and reconciles them with commonFragments
 * inside commonModuleContainer. Otto bus events, a swipe-refresh broadcast and a main-looper
 * Handler drive rebuilds, the edit and mode menus, the floating buttons and the empty-view check.
 */
package com.cyvoria.eReader.fragment.bookshelf;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.util.Pair;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.cyvoria.eReader.BuildFlag;
import com.cyvoria.eReader.HBApplication;
import com.cyvoria.eReader.MainActivityV5;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.activity.WebLoginActivity;
import com.cyvoria.eReader.business.logic.BookShelfLogic;
import com.cyvoria.eReader.business.logic.PersonalLogic;
import com.cyvoria.eReader.business.logic.SyncDataLogic;
import com.cyvoria.eReader.data.TokenOnlyParam;
import com.cyvoria.eReader.db.provider.BookMutliCmdProvider;
import com.cyvoria.eReader.fragment.BaseFragment;
import com.cyvoria.eReader.fragment.bookshelf.module.ModeLatestFragmentV5;
import com.cyvoria.eReader.fragment.bookshelf.module.ModeMenuFragment;
import com.cyvoria.eReader.fragment.bookshelf.module.ModuleAdvFragmentV5;
import com.cyvoria.eReader.fragment.bookshelf.module.ModuleBlogFragmentV5;
import com.cyvoria.eReader.fragment.bookshelf.module.ModuleBookListFragmentV5;
import com.cyvoria.eReader.fragment.bookshelf.module.ModuleCategoryFragmentV5;
import com.cyvoria.eReader.fragment.bookshelf.module.ModuleEditMenuFragmentV5;
import com.cyvoria.eReader.fragment.bookshelf.module.ModuleListenLastFragmentV5;
import com.cyvoria.eReader.fragment.bookshelf.module.ModuleOMIAFragmentV5;
import com.cyvoria.eReader.fragment.bookshelf.module.ModuleReadLastFragmentV5;
import com.cyvoria.eReader.fragment.bookshelf.module.ModuleRecentBuyFragmentV5;
import com.cyvoria.eReader.fragment.bookshelf.module.ModuleRecommendBuyFragmentV5;
import com.cyvoria.eReader.fragment.bookshelf.module.ModuleRecommendMagzFragmentV5;
import com.cyvoria.eReader.fragment.bookshelf.module.ModuleTopSixFragmentV5;
import com.cyvoria.eReader.fragment.bookshelf.module.common.ModuleCommonFragmentV5;
import com.cyvoria.eReader.fragment.bookshelf.module.common.ModuleCommonFullFragmentV5;
import com.cyvoria.eReader.fragment.bookshelf.module.followed.ModuleFollowedFragmentV5;
import com.cyvoria.eReader.fragment.bookshelf.module.limit.ModuleLimitFragmentV5;
import com.cyvoria.eReader.fragment.bookshelf.module.newarrival.ModuleNewArrivalFragmentV5;
import com.cyvoria.eReader.fragment.bookshelf.module.popular.ModulePopularFragmentV5;
import com.cyvoria.eReader.fragment.bookshelf.module.readusual.ModuleReadUsualFragmentV5;
import com.cyvoria.eReader.manager.CommunicationsManager;
import com.cyvoria.eReader.manager.KollectDialogFragment;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.manager.communication.ApiURL;
import com.cyvoria.eReader.server.data.ServerHomeModeData;
import com.cyvoria.eReader.util.BooleanAutoReleaseLock;
import com.cyvoria.eReader.util.ShePair;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyCategoryExitEvent;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyClearCommonModuleEvent;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyCloseModuleEditMenuEvent;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyCommonModuleDataReadyEvent;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyMainPageRefreshEvent;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyModuleVisibilityChangeEvent;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyOpenHamikoFromMainEvent;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyOpenModuleEditMenuEvent;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyRefreshModuleDataEvent;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyShowBookCloubEvent;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyShowModeMenuEvent;
import com.cyvoria.eReader.util.events.BusProvider;
import com.cyvoria.eReader.util.events.RequestEvent.LoginStatusChangeEvent;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventGetHamikoInfo;
import com.cyvoria.eReader.view.CustomAlertDialogBuilder;
import com.google.android.material.appbar.AppBarLayout;
import com.squareup.otto.Subscribe;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Acts as its own click listener for the floating buttons and the menu overlay, as the loader
 * callback for the common-module list, and as the close listener for the mode menu it shows in
 * modeMenuContainer.
 */
public class MainPageFragmentV5 extends BaseFragment implements View.OnClickListener, LoaderManager.LoaderCallbacks<Cursor>, ModeMenuFragment.ModeMenuClickEventListener {
    private static final String TAG = "MainPageFragmentV5";
    public static final String REPLACE_MENU_TAG = "replace_menu_frame";
    /**
     * Reset to 0 on every refreshFilter. setEmptyViewByModuleCount does not read this field; it
     * declares a local with the same name that counts the child fragments.
     */
    public static int moduleCount = 0;
    /**
     * Loader id for the common-module cursor. It is the only id onCreateLoader answers, and the
     * only one onLoadFinished acts on.
     */
    public static final int ID_MODULE_COMMON_LIST = 9876;

    private View rootView;
    private AppBarLayout appBarLayout;
    private FrameLayout categoryContainer;
    private NestedScrollView moduleScroller;
    private LinearLayout moduleContainer;
    /**
     * Holds exactly one full-height view when the home is not in mode style, and moduleScroller is
     * hidden in that case. Emptied by clearAllModules on every rebuild.
     */
    private LinearLayout lastSelectedContainer;
    /**
     * Created only by addCommonModuleContainer and set back to null in clearAllModules.
     * onLoadFinished ignores loader results while it is null, so common modules appear only in
     * layouts that call addCommonModuleContainer.
     */
    private LinearLayout commonModuleContainer;
    private FrameLayout menuContainer;
    /**
     * Weak reference to the edit-menu fragment. showMainPageEditMenu reuses it if the referent is
     * still reachable, and hideMainPageEditMenu clears it so the next open creates a fresh
     * instance with the new arguments.
     */
    private WeakReference<ModuleEditMenuFragmentV5> menuFragmentRef;
    /**
     * Guards show and hide so that each runs its body once per open or close. A second open is
     * ignored until the menu has been hidden.
     */
    private boolean mIsMainPageEditMenuOn = false;
    private RelativeLayout emptyView;
    private ImageView shelfLoadingView;
    private RelativeLayout hamikoContainer;
    private ImageView imgHamikoBG, imgHamiko;
    private TextView txHamiko;
    private FrameLayout modeMenuContainer;
    private ImageView imgLaunchAR;
    private ImageView imgBookCloub;
    /**
     * The message 'what' that mHandler recognises. Every other use of mHandler posts Runnables, so
     * this is the only message type it dispatches in handleMessage.
     */
    private int MSG_CHECK_MODULE_COUNT = 3434;

    /**
     * Locked by setApiLocked and released by setApiUnlocked. The 5000L given here matches the 5000
     * ms after which setApiLocked stops the loading spinner.
     */
    public BooleanAutoReleaseLock apiTimeLock = new BooleanAutoReleaseLock(5000L);
    /**
     * Kept index-aligned with commonFragments: after updateCommonModule, the fragment at index i
     * shows the attributes at index i, and both lists have the same size.
     */
    private List<CommonModuleAttr> commonModuleAttrList = new ArrayList<CommonModuleAttr>();
    private List<ModuleCommonFragmentV5> commonFragments = new ArrayList<ModuleCommonFragmentV5>();

    public static MainPageFragmentV5 newInstance() {
        return new MainPageFragmentV5();
    }
    
    /**
     * Bound to the main looper, so Runnables posted from bus handlers or receivers touch views on
     * the UI thread whatever thread posted them.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
    	@Override
    	public void handleMessage(Message msg) {
    		super.handleMessage(msg);
    		// Only the debounced module-count check arrives as a message;
    		// sendMessageToCheckModuleCount sends it.
    		if (msg.what == MSG_CHECK_MODULE_COUNT) {
    			setEmptyViewByModuleCount();
    		}
    	}
    };

    /**
     * Frame ids that addTop6Modules obtained from addModule. clearTop6Modules needs them to remove
     * only those frames from moduleContainer and leave the other modules in place.
     */
    private List<Integer> top6FrameIDs = new ArrayList<Integer>();
    /**
     * Comma-joined category ids of the current top-six modules, such as "A,B", or empty when there
     * are none. refreshTop6Modules compares it with a fresh list to decide whether to rebuild, and
     * the swipe refresh passes it to getBookListV5.
     */
    private String top6Categories = "";

    /*
    Sub-Class: CommonModuleAttr
     */
    public static class CommonModuleAttr {
        public String cat_id = "";
        public String name = "";
        public int priority = 0;
        public boolean hasSecondLayer = false;
        public boolean isBookOnly = false;
    }

    /*
    --------------------------------------------------------------------
    Override fragment: Start of Fragment LifeCycle Methods
    --------------------------------------------------------------------
     */
    @Override
    public void onAttach(Activity activity) {
        // Registration lasts from attach to detach, which is wider than the view's lifetime.
        // Handlers that touch views mostly post to mHandler and check isAdded before using the
        // views.
        super.onAttach(activity);
        BusProvider.getInstance().register(mEventBusHandler);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        BusProvider.getInstance().unregister(mEventBusHandler);
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /*
    -----------------------------
     Initialization of Loader.
     -----------------------------
     */
    private void initLoader() {
        // Reuses an existing loader with this id if there is one, and otherwise creates it through
        // onCreateLoader. Called on every init, including after a configuration change.
        LoaderManager.getInstance(this).initLoader(ID_MODULE_COMMON_LIST, null, this);
    }

    private void restartLoader() {
        // Discards the current loader's data and builds a new loader through onCreateLoader, which
        // makes onLoadFinished run again. Skipped when the fragment is not added.
        if(isAdded())
            LoaderManager.getInstance(this).restartLoader(ID_MODULE_COMMON_LIST, null, this);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        
        // Inflated with attachToRoot false. rootView is kept because findView looks up every view
        // from it, both here and after a configuration change.
        rootView= inflater.inflate(R.layout.fragment_mainpage_v5,container,false);

        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // findView must run first, because init calls refreshFilter, which uses moduleContainer,
        // lastSelectedContainer and moduleScroller.
        findView();
        init();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The AR button is shown only to a logged-in experience user, and then only if the
        // guided-tour check equals "1" with a URL string containing a comma, such as "x,y", or if
        // the contest preference is set. Every other case hides it.
        if (PersonalLogic.getInstance().isLogin()) {
            if (PersonalLogic.getInstance().isExperience()) {
                boolean isArGuidedTourServiceAvailable = false;
                if (UserPreferencesManager.getInstance().getDataArGuidedTourServiceCheck().equalsIgnoreCase("1")) {
                    String mrBookInfo = UserPreferencesManager.getInstance().getDataArGuidedTourServiceUrl();
                    if ((mrBookInfo.length() > 0) && mrBookInfo.contains(",")) {
                        isArGuidedTourServiceAvailable = true;
                    }
                }

                boolean is423Contest = UserPreferencesManager.getInstance().getPrefIs423Contest();
                imgLaunchAR.setVisibility((isArGuidedTourServiceAvailable || is423Contest) ? View.VISIBLE : View.GONE);
            } else {
                imgLaunchAR.setVisibility(View.GONE);
            }
        } else {
            imgLaunchAR.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Handles the "action_swipe_refresh_start" broadcast, which is registered in onStart and
     * unregistered in onStop. It always ends the host's refresh spinner, either at once or after a
     * delay, and triggers the data fetches only when no app update is running and allowRefresh
     * accepts the call.
     */
    private BroadcastReceiver rSwipeRefresh = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String userId = SystemManager.getInstance().getCurrentUser();
            SyncDataLogic.AppUpdateState appUpdateState = SyncDataLogic.getInstance().getAPPUpdateStatus(userId);

            // While an app update is running, the spinner is stopped at once and nothing is
            // fetched or rebuilt.
            if (SyncDataLogic.AppUpdateState.APP_UPDATEING.equals(appUpdateState)) {
                if (getActivity() != null) {
                    if (getActivity() instanceof MainActivityV5) {
                        MainActivityV5 mainActivity = (MainActivityV5) getActivity();
                        mainActivity.setRefreshing(false);
                    }

                }

                return;
            }

            // allowRefresh refuses calls that come within 2000 ms of the last accepted one. A
            // refused refresh still clears the spinner after 3000 ms, so it does not stay on.
            if (!allowRefresh()) {
                mHandler.postDelayed(() -> {
                    if (getActivity() != null) {
                        if (getActivity() instanceof MainActivityV5) {
                            MainActivityV5 mainActivity = (MainActivityV5) getActivity();
                            mainActivity.setRefreshing(false);
                        }
                    }
                }, 3000);
            } else {
                // The package and user are read now and captured by the delayed lambdas below, so
                // a package switch during the delay does not change what they use.
                ShePair userPkg = UserPreferencesManager.getInstance().getUserLastSelectedPkg();
                String userTokenID = SystemManager.getInstance().getCurrentUser();

                // Runs 500 ms later. packageID is lowercased and checked against the lowercased
                // main package id. Logged-in users fetch home data only for the main package,
                // never for "-1" or "0". Guests fetch for any package except "-1".
                mHandler.postDelayed(() -> {
                    String packageID = userPkg.first.toLowerCase();
                    if (PersonalLogic.getInstance().isLogin()) {
                        if (!packageID.equalsIgnoreCase("-1") && !packageID.equalsIgnoreCase("0")) {
                            if (packageID.contains("PKG_10001".toLowerCase())) {
                                runBasicAPIs(true, true);
                            }
                        }
                    } else {
                        if (!packageID.equalsIgnoreCase("-1")) {
                            runBasicAPIs(true, false);
                        }
                    }
                }, 500);

                // Tells the module fragments to reload their own data. This is sent on every
                // accepted refresh, whichever package is selected.
                BusProvider.getInstance().post(new NotifyRefreshModuleDataEvent());

                if (!top6Categories.isEmpty()) {
                    long timeLimit = UserPreferencesManager.getInstance().getPrefGetBooksTimeLimit(userTokenID, userPkg.first, "TOP6");
                    // Books are fetched when no limit is stored (-1) or when the current time is
                    // more than 2 * 60 * 1000 = 120000 ms past the stored value. The limit is
                    // written right after scheduling the fetch, so repeated refreshes within that
                    // window do not fetch again.
                    if (timeLimit == -1 || System.currentTimeMillis() - timeLimit > 2 * 60 * 1000) {
                        mHandler.postDelayed(() -> {
                            SyncDataLogic.getInstance().getBookListV5(userPkg.first, top6Categories, "TOP6");
                        }, 1000);
                        UserPreferencesManager.getInstance().setPrefGetBooksTimeLimit(userTokenID, userPkg.first, "TOP6");
                    }
                }
                // Ends the spinner 3000 ms after an accepted refresh, whether or not the fetches
                // scheduled above have finished.
                mHandler.postDelayed(() -> {
                    if (getActivity() != null) {
                        if (getActivity() instanceof MainActivityV5) {
                            MainActivityV5 mainActivity = (MainActivityV5) getActivity();
                            mainActivity.setRefreshing(false);
                        }
                    }
                }, 3000);
            }
        }
    };

    /*
    ---------------------------------------------------------------------
    Override fragment: Start of Fragment UI Operation Methods
    ---------------------------------------------------------------------
     */
    @Override
    public void onStart() {
        super.onStart();
        // Registered here and unregistered in onStop, so swipe-refresh broadcasts are handled only
        // while the fragment is started.
        IntentFilter intentFilter = new IntentFilter("action_swipe_refresh_start");
        CommunicationsManager.getInstance().registerReceiver(rSwipeRefresh, intentFilter);
        setupListener(true);
    }

    @Override
    public void onStop() {
        super.onStop();
        CommunicationsManager.getInstance().unRegisterReceiver(rSwipeRefresh);
        setupListener(false);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Looks the views up again in the same rootView and rebuilds every module through init.
        // initLoader then keeps the existing loader instead of creating a second one.
        super.onConfigurationChanged(newConfig);

        findView();
        init();
    }

    /**
     * Attaches this fragment as the click listener when setup is true and detaches it when false.
     * Each view is null-checked because findView may not have run yet.
     */
    private void setupListener(boolean setup) {
        if (imgLaunchAR != null) {
            imgLaunchAR.setOnClickListener(setup ? this : null);
        }
        if (imgBookCloub != null) {
            imgBookCloub.setOnClickListener(setup ? this : null);
        }
        if (menuContainer != null) {
            menuContainer.setOnClickListener(setup ? this : null);
        }
        if (imgHamiko != null) {
            imgHamiko.setOnClickListener(setup ? this : null);
        }
        if (imgHamikoBG != null) {
            imgHamikoBG.setOnClickListener(setup ? this : null);
        }
    }

    /**
     * find views
     */
    private void findView() {
        moduleScroller = rootView.findViewById(R.id.moduleScroller);
        moduleContainer = rootView.findViewById(R.id.moduleContainer);
        lastSelectedContainer = rootView.findViewById(R.id.lastSelectedContainer);
        categoryContainer = rootView.findViewById(R.id.categoryContainer);
        modeMenuContainer = rootView.findViewById(R.id.modeMenuContainer);
        appBarLayout = rootView.findViewById(R.id.appBarLayout);
        imgLaunchAR = rootView.findViewById(R.id.imgLaunchAR);
        imgBookCloub = rootView.findViewById(R.id.imgBookCloub);
        menuContainer = rootView.findViewById(R.id.menuContainer);
        emptyView = rootView.findViewById(R.id.book_empty_layout);
        shelfLoadingView = rootView.findViewById(R.id.book_shelf_loading);
        hamikoContainer = rootView.findViewById(R.id.hamikoContainer);
        imgHamikoBG = rootView.findViewById(R.id.imgHamikoBG);
        imgHamiko = rootView.findViewById(R.id.imgHamiko);
        txHamiko = rootView.findViewById(R.id.txHamiko);
        String uToken = SystemManager.getInstance().getCurrentUser();
        boolean isBookCloubAvailable = UserPreferencesManager.getInstance().getPrefBookClubActivate(uToken);
        // The book club button follows a per-user preference here. onLoginStatusChange updates it
        // again when the login state changes.
        imgBookCloub.setVisibility(isBookCloubAvailable ? View.VISIBLE : View.GONE);

        // Returning true consumes every touch that no child handles, so taps on the empty area of
        // the container do not reach the modules beneath it. Clicks on imgHamiko and imgHamikoBG
        // still reach their own listeners, because children see the event first.
        hamikoContainer.setOnTouchListener((v, event) -> true);

        if (moduleScroller != null) {
            moduleScroller.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
                @Override
                public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                    // canScrollVertically(-1) is false only at the very top, so canScrollDown is
                    // true there. Swipe-to-refresh is therefore enabled only while the list is
                    // scrolled to the top.
                    boolean canScrollDown = !moduleScroller.canScrollVertically(-1);
                    MainActivityV5.setRefreshEnable(canScrollDown);
                }
            });
        }
        refreshHamiko();
    }

    /**
     * Rebuilds the modules first and starts the loader second. Loader results are applied only if
     * the rebuild created commonModuleContainer.
     */
    private void init() {
        refreshFilter();
        initLoader();
    }

    /**
     * Posting defers the work to the main looper. By then the fragment may have been detached or
     * the activity may be finishing, which is why both are checked again before Glide binds to
     * this fragment.
     */
    public void refreshHamiko() {
        if (mHandler == null) {
            return;
        }

        mHandler.post(() -> {
            if (!isAdded() || getContext() == null) {
                return;
            }

            FragmentActivity activity = getActivity();
            if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
                return;
            }

            String uToken = SystemManager.getInstance().getCurrentUser();
            boolean isHamikoAvailable = UserPreferencesManager.getInstance().getPrefChatBotActivate(uToken);
            // INVISIBLE rather than GONE keeps the container's space in the layout while hiding
            // it.
            if (!isHamikoAvailable) {
                hamikoContainer.setVisibility(View.INVISIBLE);
                return;
            }

            hamikoContainer.setVisibility(View.VISIBLE);
            String iconUrl = UserPreferencesManager.getInstance().getPrefHamikoIcon(uToken);
            String title = UserPreferencesManager.getInstance().getPrefHamikoTitle(uToken);

            if (iconUrl != null && !iconUrl.isEmpty()) {
               // Memory and disk caching are both disabled, so the icon is fetched again on every
               // refresh. The default drawable is shown when the load fails (error) or when the
               // model resolves to null (fallback).
               Glide.with(this)
                    .load(iconUrl)
                       .skipMemoryCache(true)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .error(R.drawable.profile_default)
                    .fallback(R.drawable.profile_default)
                    .into(imgHamiko);
            } else {
                Glide.with(this).load(R.drawable.profile_default).into(imgHamiko);
            }

            // A custom title gets the fixed second line appended. A null or empty title falls back
            // to the default name with the same second line.
            if (title != null && !title.isEmpty()) {
                title += "\n陪你找書刊";
            } else {
                title = "Hamiko\n陪你找書刊";
            }
            txHamiko.setText(title);
        });
    }

    /**
     * Starts the main activity's spinner, schedules it to stop 5000 ms later, and locks
     * apiTimeLock. The delayed stop is not cancelled by setApiUnlocked.
     */
    public void setApiLocked() {
        if (mHandler != null) {
            mHandler.post(() -> {
                if (HBApplication.getInstance().getMainActivity() != null) {
                    HBApplication.getInstance().getMainActivity().getRotateLoading().start();
                }
            });
            mHandler.postDelayed(() -> {
                if (HBApplication.getInstance().getMainActivity() != null) {
                    HBApplication.getInstance().getMainActivity().getRotateLoading().stop();
                }
            }, 5000);
        }
        apiTimeLock.lock();
    }

    /**
     * Releases the lock and stops the spinner on the next pass of the main looper. The stop
     * scheduled by setApiLocked still runs later.
     */
    public void setApiUnlocked() {
        apiTimeLock.unlock();
        mHandler.post(() -> {
            if (HBApplication.getInstance().getMainActivity() != null) {
                HBApplication.getInstance().getMainActivity().getRotateLoading().stop();
            }
        });
    }

    /**
     * Does nothing unless the stored mission tokens for the current user are present, with both
     * X_AUTH_TOKEN and X_CSRF_TOKEN non-empty. Only forShelf decides whether the home data request
     * is made.
     */
    private void runBasicAPIs(boolean forShelf, boolean forLogin) {
        String uToken = SystemManager.getInstance().getCurrentUser();
        UserPreferencesManager.MissionToken authToken = UserPreferencesManager.getInstance().getMissionAuthToken(uToken);

        if (null != authToken && null != authToken.getX_AUTH_TOKEN() && authToken.getX_AUTH_TOKEN().length() > 0
                && null != authToken.getX_CSRF_TOKEN() && authToken.getX_CSRF_TOKEN().length() > 0) {
            // The package comes from BookShelfLogic's default package, not from the user's last
            // selected package that the callers branch on.
            ShePair userPkg = BookShelfLogic.getInstance().getDefaultPackage();
            String pkgID = userPkg.first;
            String typeID = userPkg.second;

            if (forShelf) {
                long currentTime = System.currentTimeMillis();
                // Example: if the last fetch was at time T, a call at T + 599999 ms skips, while a
                // call at T + 600000 ms fetches. A stored 0 means no fetch has been recorded, so
                // it always fetches.
                long lastUpdateTime = UserPreferencesManager.getInstance().getHomeDataLastUpdateTime(uToken);
                // Fetch home data if it was never fetched or the last fetch is at least 10 minutes old.
                if (lastUpdateTime == 0 || currentTime - lastUpdateTime >= 600000L) {
                    TokenOnlyParam tokenOnlyParam = new TokenOnlyParam(uToken, pkgID, authToken.getX_CSRF_TOKEN(), authToken.getX_AUTH_TOKEN());
                    SyncDataLogic.getInstance().GetHomeData(tokenOnlyParam, false);
                }
            }
        }
    }

    /**
     * Posted to mHandler so the rebuild runs on the main thread, whichever thread delivered the
     * bus event.
     */
    public void onNotifyMainPageRefreshEvent(NotifyMainPageRefreshEvent event) {
        mHandler.post(() -> {
            refresh();
        });
    }

    /**
     * Always rebuilds the modules. The common-module loader is restarted only when the selected
     * package is "PKG_10001" (case-insensitive), because onCreateLoader queries that package.
     * Other packages keep the loader's last result.
     */
    public void refresh() {
        refreshFilter();

        ShePair userPkg = UserPreferencesManager.getInstance().getUserLastSelectedPkg();
        if (userPkg.first.equalsIgnoreCase("PKG_10001")) {
            restartLoader();
        }
    }

    /** The package whose modules addModuleByDefaultOrder last put on the home. */
    public String builtPkgId = "";

    /**
     * Synchronized with syncCommonModule and the other synchronized methods on this fragment. It
     * tears down every module, resets the counter, and shows the empty view with its loading
     * animation; setEmptyViewByModuleCount hides them once enough modules have reported in.
     */
    synchronized private void refreshFilter() {
        Log.d(TAG, "refreshFilter");

        clearAllModules();
        moduleCount = 0;
        showEmptyView();

        // Add modules in default order unless the order is provided by the server.
        if (!isModuleOrderfromServer()) {
            // isModuleOrderfromServer returns false, so this branch runs on every refresh.
            addModuleByDefaultOrder();
        }
    }

    /**
     * Chooses the layout. Logged-in users get: "-1" for recommendations, "0" for bought books,
     * "PKG_10001" for the main package, and anything else for an extra package. Guests get: "-1"
     * for recommendations, and anything else for the guest main layout. In each non-mode-style
     * branch, a category fragment is set and one full-height view is placed in
     * lastSelectedContainer, chosen by the package's last selected type id. The view is a specific
     * category, a user category, or a home mode.
     */
    private void addModuleByDefaultOrder() {
        ShePair userLastSelectedPkg = UserPreferencesManager.getInstance().getUserLastSelectedPkg();
        builtPkgId = userLastSelectedPkg.first;
        String uToken = SystemManager.getInstance().getCurrentUser();
        // True stacks many modules in the scroller. False shows only the category fragment plus
        // the single selected view.
        boolean isModeStyle = UserPreferencesManager.getInstance().getPrefHomeIsModuleType(uToken);

        if (PersonalLogic.getInstance().isLogin()) {
            if (userLastSelectedPkg.first.equalsIgnoreCase("-1")) {
                moduleScroller.setVisibility(View.VISIBLE);
                lastSelectedContainer.setVisibility(View.GONE);
                addRecommendModules();
            } else if (userLastSelectedPkg.first.equalsIgnoreCase("0")) {
                moduleScroller.setVisibility(View.VISIBLE);
                lastSelectedContainer.setVisibility(View.GONE);
                addBoughtBookModules();
            } else if (userLastSelectedPkg.first.equalsIgnoreCase("PKG_10001")) {
                // Requests home data first; it does nothing unless the tokens exist and the last
                // fetch is at least 10 minutes old.
                runBasicAPIs(true, true);
                if (!isModeStyle) {
                    moduleScroller.setVisibility(View.GONE);
                    lastSelectedContainer.setVisibility(View.VISIBLE);
                    // With isModeStyle false, addMainPackageModules only sets the category
                    // fragment; the module list it can add is skipped.
                    addMainPackageModules(isModeStyle);

                    String onlineTypeId = UserPreferencesManager.getInstance().getCloudLastSelectedTypeId(userLastSelectedPkg.first);
                    ArrayList<String> pkgCategories = UserPreferencesManager.getInstance().getUserPkgCategoriesByJSON(uToken, userLastSelectedPkg.first);
                    ArrayList<String> customCategories = UserPreferencesManager.getInstance().getHomeCustomCategoriesByJSON(uToken);
                    String categoryName = "";
                    boolean isSpecificCategory = false;
                    // Entries have the form "id;name" and are split at the first ';' only, so
                    // "12;A;B" gives id "12" and name "A;B". categoryName is overwritten on every
                    // entry scanned, so after a match it holds that entry's name.
                    for (String cat : customCategories) {
                        if (cat != null && cat.contains(";")) {
                            String[] catArray = cat.split(";", 2);
                            String catID = catArray[0];
                            categoryName = catArray.length > 1 ? catArray[1] : "";
                            if (catID.equalsIgnoreCase(onlineTypeId)) {
                                isSpecificCategory = true;
                                break;
                            }
                        }
                    }

                    boolean isUserCategory = false;
                    // Package categories are searched only when no custom category matched, so a
                    // custom entry wins over a package entry with the same id.
                    if (!isSpecificCategory) {
                        for (String cat : pkgCategories) {
                            if (cat != null && cat.contains(";")) {
                                String[] catArray = cat.split(";", 2);
                                String catID = catArray[0];
                                if (catArray.length > 1) {
                                    categoryName = catArray[1];
                                }
                                if (catID.equalsIgnoreCase(onlineTypeId)) {
                                    isUserCategory = true;
                                    break;
                                }
                            }
                        }
                    }

                    if (isSpecificCategory) {
                        // Specific Category Module View.
                        final String finalCategoryName = categoryName;
                        // The content-provider query in checkCommonModuleFlags runs on a single
                        // background thread, and the fragment is built back on the UI thread.
                        // shutdown in finally lets the already submitted task finish while
                        // refusing new ones.
                        ExecutorService executor = Executors.newSingleThreadExecutor();
                        try {
                            executor.execute(() -> {
                                ModuleFlags flags = checkCommonModuleFlags(uToken, userLastSelectedPkg.first, onlineTypeId, "4");
                                // The fragment is added only if the activity is still present and
                                // isFragmentOutOfActivity() is false when the query returns. This
                                // matters because the query may finish after the user has left the
                                // screen.
                                if (flags != null && !isFragmentOutOfActivity() && getActivity() != null) {
                                    getActivity().runOnUiThread(() -> {
                                        // The name and type id are captured from the scan above.
                                        // The three flags say which of books, audios and blogs
                                        // have rows, and they come from the query with size
                                        // argument "4".
                                        ModuleCommonFullFragmentV5 commonModuleFragment = ModuleCommonFullFragmentV5.newInstance(finalCategoryName, onlineTypeId, flags.hasBooks, flags.hasAudios, flags.hasBlogs, false);
                                        int commonModuleFrameId = View.generateViewId();
                                        FrameLayout frameLayout = new FrameLayout(getContext());
                                        frameLayout.setId(commonModuleFrameId);
                                        // MATCH_PARENT height makes this single view fill
                                        // lastSelectedContainer, unlike addModule, which uses
                                        // WRAP_CONTENT for stacked modules.
                                        LinearLayout.LayoutParams flp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                                        lastSelectedContainer.addView(frameLayout, flp);

                                        final FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
                                        transaction.add(commonModuleFrameId, commonModuleFragment);
                                        transaction.commitAllowingStateLoss();
                                        // Executing the pending transaction at once attaches the
                                        // fragment's view before the next rebuild can clear the
                                        // container.
                                        getChildFragmentManager().executePendingTransactions();
                                    });
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            executor.shutdown();
                        }
                    } else if (isUserCategory) {
                        // User Category Module View.
                        ModuleBookListFragmentV5 bookListFragment = ModuleBookListFragmentV5.newInstance(userLastSelectedPkg.first, onlineTypeId, "", true);
                        // A generated id lets the transaction target the frame that was created
                        // here. View.generateViewId does not collide with resource ids.
                        int bookListFrameId = View.generateViewId();
                        FrameLayout frameLayout = new FrameLayout(getContext());
                        frameLayout.setId(bookListFrameId);
                        LinearLayout.LayoutParams flp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                        lastSelectedContainer.addView(frameLayout, flp);

                        final FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
                        transaction.add(bookListFrameId, bookListFragment);
                        transaction.commitAllowingStateLoss();
                        getChildFragmentManager().executePendingTransactions();
                    } else {
                        // HomeMode Module View.
                        if (onlineTypeId.contains("_0")) {
                            String prefHomeModeSelected = UserPreferencesManager.getInstance().getPrefHomeModeSelected(uToken, userLastSelectedPkg.first);
                            // The preference has the form "icon;modeId", such as "a.png;12". The
                            // second field is parsed as an int to match a mode id.
                            String[] prefs = prefHomeModeSelected.split(";");
                            String iconFileName = prefs[0];
                            String modeId = prefs[1];
                            String filterPkg = userLastSelectedPkg.first;

                            // Check if user merged virtual package to his/her account.
                            if (filterPkg.contains("PKG_10001")) {
                                // When the user has a virtual package stored, its id replaces the
                                // main package as the key for loading saved mode data.
                                String userVirtualPkg = UserPreferencesManager.getInstance().getPrefUserHasVirtualPkg(uToken);
                                if (userVirtualPkg != null && !userVirtualPkg.isEmpty()) {
                                    filterPkg = userVirtualPkg;
                                }
                            }

                            ServerHomeModeData savedData;

                            // Experience users first try data stored per user, keyed by filterPkg
                            // + uToken under "specific_b2c", and fall back to the per-package
                            // "all_b2c" data when that is null or empty. Other users read "normal"
                            // data per package.
                            if (PersonalLogic.getInstance().isExperience()) {
                                //For B2C experience version
                                savedData = UserPreferencesManager.getInstance().loadHomeModeData("specific_b2c", filterPkg + uToken);
                                if (savedData == null || savedData.getData() == null || savedData.getData().isEmpty()) {
                                    savedData = UserPreferencesManager.getInstance().loadHomeModeData("all_b2c", filterPkg);
                                }
                            } else {
                                savedData = UserPreferencesManager.getInstance().loadHomeModeData("normal", filterPkg);
                            }

                            ServerHomeModeData.HomeMode selectedMode = null;
                            if (savedData != null && savedData.getData() != null) {
                                List<ServerHomeModeData.HomeMode> modes = savedData.getData();
                                if (modes != null && !modes.isEmpty()) {
                                    for (ServerHomeModeData.HomeMode m : modes) {
                                        // Modes with status "0" are skipped, and the first
                                        // remaining mode whose id equals modeId is used.
                                        if (m.getStatus().equalsIgnoreCase("0"))
                                            continue;
                                        if (m.getId() == Integer.parseInt(modeId)) {
                                            selectedMode = m;
                                            break;
                                        }
                                    }
                                }
                            }

                            ArrayList<String> specificFixCatIds = new ArrayList<>();
                            ArrayList<String> specificOptCatIds = new ArrayList<>();
                            if (selectedMode != null) {
                                List<ServerHomeModeData.SpecialZoneCategory> specialZoneCategoryList = selectedMode.getSpecialZoneCategories();
                                // Zones of type "fix" and "optional" go to separate lists; zones
                                // of any other type are dropped.
                                for (ServerHomeModeData.SpecialZoneCategory zone : specialZoneCategoryList) {
                                    if (zone.getType().equalsIgnoreCase("fix")) {
                                        specificFixCatIds.add(zone.getCatId());
                                    } else if (zone.getType().equalsIgnoreCase("optional")) {
                                        specificOptCatIds.add(zone.getCatId());
                                    }
                                }
                            }

                            // Without an active selected mode nothing is added. The mode key is
                            // the id with "_0" appended, e.g. 12 gives "12_0".
                            if (selectedMode == null) {
                                return;
                            }
                            // The mode key is the mode id with "_0" appended, such as 12 giving
                            // "12_0", together with the fixed and optional category ids.
                            ModeLatestFragmentV5 modeLatestFragment = ModeLatestFragmentV5.newInstance(uToken, userLastSelectedPkg.first, (selectedMode.getId() + "_" + 0), specificFixCatIds, specificOptCatIds);
                            int modeLatestFrameId = View.generateViewId();
                            FrameLayout frameLayout = new FrameLayout(getContext());
                            frameLayout.setId(modeLatestFrameId);
                            LinearLayout.LayoutParams flp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                            lastSelectedContainer.addView(frameLayout, flp);

                            final FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
                            transaction.add(modeLatestFrameId, modeLatestFragment);
                            transaction.commitAllowingStateLoss();
                            getChildFragmentManager().executePendingTransactions();
                        }
                    }
                } else {
                    // Mode-style main package: the stacked module list in the scroller replaces
                    // the single view.
                    moduleScroller.setVisibility(View.VISIBLE);
                    lastSelectedContainer.setVisibility(View.GONE);
                    addMainPackageModules(isModeStyle);
                }
            } else {
                // Logged-in user on an extra package. Unlike the main package, no home data
                // request is made and custom categories are not searched.
                if (!isModeStyle) {
                    moduleScroller.setVisibility(View.GONE);
                    lastSelectedContainer.setVisibility(View.VISIBLE);
                    addMainPackageModules(isModeStyle);

                    String onlineTypeId = UserPreferencesManager.getInstance().getCloudLastSelectedTypeId(userLastSelectedPkg.first);
                    ArrayList<String> pkgCategories = UserPreferencesManager.getInstance().getUserPkgCategoriesByJSON(uToken, userLastSelectedPkg.first);

                    boolean isUserCategory = false;
                    String categoryName = "";
                    // Same "id;name" parsing as above; categoryName is kept only when the entry
                    // has a name part.
                    for (String cat : pkgCategories) {
                        if (cat != null && cat.contains(";")) {
                            String[] catArray = cat.split(";", 2);
                            String catID = catArray[0];
                            if (catArray.length > 1) {
                                categoryName = catArray[1];
                            }
                            if (catID.equalsIgnoreCase(onlineTypeId)) {
                                isUserCategory = true;
                                break;
                            }
                        }
                    }
                    if (isUserCategory) {
                        ModuleBookListFragmentV5 bookListFragment = ModuleBookListFragmentV5.newInstance(userLastSelectedPkg.first, onlineTypeId, "", true);
                        int bookListFrameId = View.generateViewId();
                        FrameLayout frameLayout = new FrameLayout(getContext());
                        frameLayout.setId(bookListFrameId);
                        LinearLayout.LayoutParams flp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                        lastSelectedContainer.addView(frameLayout, flp);

                        final FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
                        transaction.add(bookListFrameId, bookListFragment);
                        transaction.commitAllowingStateLoss();
                        getChildFragmentManager().executePendingTransactions();
                    } else {
                        // HomeMode Module View.
                        if (onlineTypeId.contains("_0")) {
                            // Same home-mode lookup as the main-package branch: the same
                            // preference format, the same virtual-package key, the same fallback
                            // between saved data sets, and the same status "0" skip.
                            String prefHomeModeSelected = UserPreferencesManager.getInstance().getPrefHomeModeSelected(uToken, userLastSelectedPkg.first);
                            String[] prefs = prefHomeModeSelected.split(";");
                            String iconFileName = prefs[0];
                            String modeId = prefs[1];
                            String filterPkg = userLastSelectedPkg.first;

                            // Check if user merged virtual package to his/her account.
                            if (filterPkg.contains("PKG_10001")) {
                                String userVirtualPkg = UserPreferencesManager.getInstance().getPrefUserHasVirtualPkg(uToken);
                                if (userVirtualPkg != null && !userVirtualPkg.isEmpty()) {
                                    filterPkg = userVirtualPkg;
                                }
                            }

                            ServerHomeModeData savedData;

                            if (PersonalLogic.getInstance().isExperience()) {
                                //For B2C experience version
                                savedData = UserPreferencesManager.getInstance().loadHomeModeData("specific_b2c", filterPkg + uToken);
                                if (savedData == null || savedData.getData() == null || savedData.getData().isEmpty()) {
                                    savedData = UserPreferencesManager.getInstance().loadHomeModeData("all_b2c", filterPkg);
                                }
                            } else {
                                savedData = UserPreferencesManager.getInstance().loadHomeModeData("normal", filterPkg);
                            }

                            ServerHomeModeData.HomeMode selectedMode = null;
                            if (savedData != null && savedData.getData() != null) {
                                List<ServerHomeModeData.HomeMode> modes = savedData.getData();
                                if (modes != null && !modes.isEmpty()) {
                                    for (ServerHomeModeData.HomeMode m : modes) {
                                        if (m.getStatus().equalsIgnoreCase("0"))
                                            continue;
                                        if (m.getId() == Integer.parseInt(modeId)) {
                                            selectedMode = m;
                                            break;
                                        }
                                    }
                                }
                            }

                            ArrayList<String> specificFixCatIds = new ArrayList<>();
                            ArrayList<String> specificOptCatIds = new ArrayList<>();
                            if (selectedMode != null) {
                                List<ServerHomeModeData.SpecialZoneCategory> specialZoneCategoryList = selectedMode.getSpecialZoneCategories();
                                for (ServerHomeModeData.SpecialZoneCategory zone : specialZoneCategoryList) {
                                    if (zone.getType().equalsIgnoreCase("fix")) {
                                        specificFixCatIds.add(zone.getCatId());
                                    } else if (zone.getType().equalsIgnoreCase("optional")) {
                                        specificOptCatIds.add(zone.getCatId());
                                    }
                                }
                            }

                            // Without an active selected mode nothing is added, and
                            // lastSelectedContainer stays empty.
                            if (selectedMode == null) {
                                return;
                            }
                            ModeLatestFragmentV5 modeLatestFragment = ModeLatestFragmentV5.newInstance(uToken, userLastSelectedPkg.first, (selectedMode.getId() + "_" + 0), specificFixCatIds, specificOptCatIds);
                            int modeLatestFrameId = View.generateViewId();
                            FrameLayout frameLayout = new FrameLayout(getContext());
                            frameLayout.setId(modeLatestFrameId);
                            LinearLayout.LayoutParams flp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                            lastSelectedContainer.addView(frameLayout, flp);

                            final FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
                            transaction.add(modeLatestFrameId, modeLatestFragment);
                            transaction.commitAllowingStateLoss();
                            getChildFragmentManager().executePendingTransactions();
                        }
                    }
                } else {
                    moduleScroller.setVisibility(View.VISIBLE);
                    lastSelectedContainer.setVisibility(View.GONE);
                    // Mode-style extra package. addExtraPackageModules never creates
                    // commonModuleContainer, so loader results are ignored for this layout.
                    addExtraPackageModules(isModeStyle);
                }
            }
        } else {
            // Guest user. Only "-1" is treated specially; every other package builds the guest
            // main layout.
            if (userLastSelectedPkg.first.equalsIgnoreCase("-1")) {
                moduleScroller.setVisibility(View.VISIBLE);
                lastSelectedContainer.setVisibility(View.GONE);
                addRecommendModules();
            } else {
                // The scroller is hidden before the style check, and the mode-style branch below
                // makes it visible again.
                moduleScroller.setVisibility(View.GONE);
                lastSelectedContainer.setVisibility(View.VISIBLE);
                // The home data request also applies to guests, but it is still skipped unless
                // mission tokens are stored for the current user.
                runBasicAPIs(true, false);
                if (!isModeStyle) {
                    addGuestMainModules(isModeStyle);

                    String onlineTypeId = UserPreferencesManager.getInstance().getCloudLastSelectedTypeId(userLastSelectedPkg.first);
                    ArrayList<String> pkgCategories = UserPreferencesManager.getInstance().getUserPkgCategoriesByJSON(uToken, userLastSelectedPkg.first);
                    ArrayList<String> customCategories = UserPreferencesManager.getInstance().getHomeCustomCategoriesByJSON(uToken);
                    String categoryName = "";
                    boolean isSpecificCategory = false;
                    // Same custom-then-package category search as the logged-in main package, here
                    // for a guest on any package other than "-1".
                    for (String cat : customCategories) {
                        if (cat != null && cat.contains(";")) {
                            String[] catArray = cat.split(";", 2);
                            String catID = catArray[0];
                            categoryName = catArray.length > 1 ? catArray[1] : "";
                            if (catID.equalsIgnoreCase(onlineTypeId)) {
                                isSpecificCategory = true;
                                break;
                            }
                        }
                    }

                    boolean isUserCategory = false;
                    if (!isSpecificCategory) {
                        for (String cat : pkgCategories) {
                            if (cat != null && cat.contains(";")) {
                                String[] catArray = cat.split(";", 2);
                                String catID = catArray[0];
                                if (catArray.length > 1) {
                                    categoryName = catArray[1];
                                }
                                if (catID.equalsIgnoreCase(onlineTypeId)) {
                                    isUserCategory = true;
                                    break;
                                }
                            }
                        }
                    }

                    if (isSpecificCategory) {
                        // Specific Category Module View.
                        final String finalCategoryName = categoryName;
                        // Background query and UI-thread insert, as in the logged-in branch;
                        // shutdown lets the single task complete.
                        ExecutorService executor = Executors.newSingleThreadExecutor();
                        try {
                            executor.execute(() -> {
                                ModuleFlags flags = checkCommonModuleFlags(uToken, userLastSelectedPkg.first, onlineTypeId, "4");
                                if (flags != null && !isFragmentOutOfActivity() && getActivity() != null) {
                                    getActivity().runOnUiThread(() -> {
                                        ModuleCommonFullFragmentV5 commonModuleFragment = ModuleCommonFullFragmentV5.newInstance(finalCategoryName, onlineTypeId, flags.hasBooks, flags.hasAudios, flags.hasBlogs, false);
                                        int commonModuleFrameId = View.generateViewId();
                                        FrameLayout frameLayout = new FrameLayout(getContext());
                                        frameLayout.setId(commonModuleFrameId);
                                        LinearLayout.LayoutParams flp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                                        lastSelectedContainer.addView(frameLayout, flp);

                                        final FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
                                        transaction.add(commonModuleFrameId, commonModuleFragment);
                                        transaction.commitAllowingStateLoss();
                                        getChildFragmentManager().executePendingTransactions();
                                    });
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            executor.shutdown();
                        }
                    } else if (isUserCategory) {
                        // User Category Module View.
                        ModuleBookListFragmentV5 bookListFragment = ModuleBookListFragmentV5.newInstance(userLastSelectedPkg.first, onlineTypeId, "", true);
                        int bookListFrameId = View.generateViewId();
                        FrameLayout frameLayout = new FrameLayout(getContext());
                        frameLayout.setId(bookListFrameId);
                        LinearLayout.LayoutParams flp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                        lastSelectedContainer.addView(frameLayout, flp);

                        final FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
                        transaction.add(bookListFrameId, bookListFragment);
                        transaction.commitAllowingStateLoss();
                        getChildFragmentManager().executePendingTransactions();
                    } else {
                        // HomeMode Module View.
                        if (onlineTypeId.contains("_0")) {
                            // Same home-mode resolution as the logged-in branches. Which saved
                            // data set is read still depends on isExperience.
                            String prefHomeModeSelected = UserPreferencesManager.getInstance().getPrefHomeModeSelected(uToken, userLastSelectedPkg.first);
                            String[] prefs = prefHomeModeSelected.split(";");
                            String iconFileName = prefs[0];
                            String modeId = prefs[1];
                            String filterPkg = userLastSelectedPkg.first;

                            // Check if user merged virtual package to his/her account.
                            if (filterPkg.contains("PKG_10001")) {
                                String userVirtualPkg = UserPreferencesManager.getInstance().getPrefUserHasVirtualPkg(uToken);
                                if (userVirtualPkg != null && !userVirtualPkg.isEmpty()) {
                                    filterPkg = userVirtualPkg;
                                }
                            }

                            ServerHomeModeData savedData;

                            if (PersonalLogic.getInstance().isExperience()) {
                                //For B2C experience version
                                savedData = UserPreferencesManager.getInstance().loadHomeModeData("specific_b2c", filterPkg + uToken);
                                if (savedData == null || savedData.getData() == null || savedData.getData().isEmpty()) {
                                    savedData = UserPreferencesManager.getInstance().loadHomeModeData("all_b2c", filterPkg);
                                }
                            } else {
                                savedData = UserPreferencesManager.getInstance().loadHomeModeData("normal", filterPkg);
                            }

                            ServerHomeModeData.HomeMode selectedMode = null;
                            if (savedData != null && savedData.getData() != null) {
                                List<ServerHomeModeData.HomeMode> modes = savedData.getData();
                                if (modes != null && !modes.isEmpty()) {
                                    for (ServerHomeModeData.HomeMode m : modes) {
                                        if (m.getStatus().equalsIgnoreCase("0"))
                                            continue;
                                        if (m.getId() == Integer.parseInt(modeId)) {
                                            selectedMode = m;
                                            break;
                                        }
                                    }
                                }
                            }

                            ArrayList<String> specificFixCatIds = new ArrayList<>();
                            ArrayList<String> specificOptCatIds = new ArrayList<>();
                            if (selectedMode != null) {
                                List<ServerHomeModeData.SpecialZoneCategory> specialZoneCategoryList = selectedMode.getSpecialZoneCategories();
                                for (ServerHomeModeData.SpecialZoneCategory zone : specialZoneCategoryList) {
                                    if (zone.getType().equalsIgnoreCase("fix")) {
                                        specificFixCatIds.add(zone.getCatId());
                                    } else if (zone.getType().equalsIgnoreCase("optional")) {
                                        specificOptCatIds.add(zone.getCatId());
                                    }
                                }
                            }

                            if (selectedMode == null) {
                                return;
                            }
                            ModeLatestFragmentV5 modeLatestFragment = ModeLatestFragmentV5.newInstance(uToken, userLastSelectedPkg.first, (selectedMode.getId() + "_" + 0), specificFixCatIds, specificOptCatIds);
                            int modeLatestFrameId = View.generateViewId();
                            FrameLayout frameLayout = new FrameLayout(getContext());
                            frameLayout.setId(modeLatestFrameId);
                            LinearLayout.LayoutParams flp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                            lastSelectedContainer.addView(frameLayout, flp);

                            final FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
                            transaction.add(modeLatestFrameId, modeLatestFragment);
                            transaction.commitAllowingStateLoss();
                            getChildFragmentManager().executePendingTransactions();
                        }
                    }
                } else {
                    moduleScroller.setVisibility(View.VISIBLE);
                    lastSelectedContainer.setVisibility(View.GONE);
                    // Mode-style guest layout; it creates commonModuleContainer, so loader results
                    // are applied.
                    addGuestMainModules(isModeStyle);
                }
            }
        }
    }

    /*
    ---------------------------------------------------------------------
    Override fragment: Start of Fragment UI Rendering Methods
    ---------------------------------------------------------------------
     */
    public void updateBookShelfStatus() {
        // Only logs; nothing on the shelf changes.
        Log.d(TAG, "updateBookShelfStatus");
    }

    public void listScrollToTop() {
        // Only logs; the scroller position is not changed.
        Log.d(TAG, "listScrollToTop");
    }

    /*
    ---------------------------------------------------------------------
    Override fragment: Implementation of Interface - View.OnClickListener
    ---------------------------------------------------------------------
     */
    @Override
    public void onClick(View v) {
        // For logged-in experience users, the contest preference takes priority and opens a web
        // page in the browser. Otherwise, the AR viewer is launched from the stored URL pair when
        // the build supports AR, or a dialog explains that the device does not qualify. Guests and
        // non-experience users get no action.
        if (v.getId() == R.id.imgLaunchAR) {
            if (PersonalLogic.getInstance().isLogin() && PersonalLogic.getInstance().isExperience()) {
                boolean is423Contest = UserPreferencesManager.getInstance().getPrefIs423Contest();
                if (is423Contest) {
                    String branchID = UserPreferencesManager.getInstance().getExperienceBranchID();
                    String schoolCode = UserPreferencesManager.getInstance().getExperienceUnitCode();
                    String account = UserPreferencesManager.getInstance().getLBSLoginTPUUsername();
                    // Nothing opens without a branch id. A missing school code is sent as "0".
                    if (branchID != null && !branchID.isEmpty()) {
                        if (schoolCode == null || schoolCode.isEmpty()) {
                            schoolCode = "0";
                        }
                        // The account is URI-encoded so that reserved characters cannot break the
                        // query string. Test and stage builds add an api parameter; other builds
                        // add none.
                        String link = "https://event-page.example/?branch_id=" + branchID + "&schoolid=" + schoolCode + "&tp_account=" + Uri.encode(account);
                        String apiName = "";
                        if (ApiURL.isTest()) {
                            apiName = "test";
                            link += "&api=" + apiName;
                        } else if (ApiURL.isStage()) {
                            apiName = "uat";
                            link += "&api=" + apiName;
                        }
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                        startActivity(browserIntent);
                    }
                } else {
                    if (BuildFlag.SUPPORT_AR) {
                        String mrBookInfo = UserPreferencesManager.getInstance().getDataArGuidedTourServiceUrl();
                        if ((mrBookInfo.length() > 0) && mrBookInfo.contains(",")) {
                            // The stored value is split at the first comma: "x,y" gives value1 "x"
                            // and value2 "y", and "x,y,z" gives value2 "y,z".
                            String value1 = mrBookInfo.substring(0, mrBookInfo.indexOf(","));
                            String value2 = mrBookInfo.substring(mrBookInfo.indexOf(",") + 1);
                            String uToken = SystemManager.getInstance().getCurrentUser();
                            UserPreferencesManager.MissionToken authToken = UserPreferencesManager.getInstance().getMissionAuthToken(uToken);
                            // The deep link is a fixed prefix followed by slash-separated segments
                            // in a fixed order: user token, auth token, CSRF token, value1, 0,
                            // value2, 0, 0.
                            String arViewerLink = "hamiar://ar_type_01/0000000031/";
                            arViewerLink += (uToken + "/");
                            arViewerLink += (authToken.getX_AUTH_TOKEN() + "/");
                            arViewerLink += (authToken.getX_CSRF_TOKEN() + "/");
                            arViewerLink += (value1 + "/");
                            arViewerLink += ("0/");
                            arViewerLink += (value2 + "/");
                            arViewerLink += ("0/");
                            arViewerLink += "0";

                            Uri uri = Uri.parse(arViewerLink);
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            // startActivity throws when no installed app handles the link. The
                            // exception is caught and the store listing is opened instead.
                            try {
                                startActivity(intent);
                            } catch (Exception e) {
                                e.printStackTrace();
                                SystemManager.getInstance().findAppInPlayStore(getActivity(), "com.weldevan.arViewer");
                            }
                        }
                    } else {
                        String txt_info = getString(R.string.ar_book_device_not_match_requirement);
                        // Not cancelable, so the single button, which dismisses it, is the only
                        // way to close it.
                        final KollectDialogFragment dialogFragment = KollectDialogFragment.newInstance(KollectDialogFragment.STYLE_NO_FRAME, R.style.KollectDialog);
                        dialogFragment.setCancelable(false);
                        dialogFragment.setTitle(txt_info);
                        dialogFragment.setLeftButton("確定", new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                dialogFragment.dismiss();
                            }
                        });
                        dialogFragment.show(getChildFragmentManager(), "DownloadedShelfFragmentV5");
                    }
                }
            }
        } else if (v.getId() == R.id.menuContainer) {
            // Tapping the menu overlay closes the edit menu; hideMainPageEditMenu ignores the call
            // if the menu is already closed.
            hideMainPageEditMenu();
        } else if(v.getId() == R.id.imgHamiko || v.getId() == R.id.imgHamikoBG) {
            // The event is logged before the login check, so taps by guests are counted too;
            // guests then see the login dialog.
            HBApplication.setFirebaseLogEvent(getString(R.string.category_hamiko), getString(R.string.action_open), getString(R.string.label_hamiko_booklist), "");
            if (!PersonalLogic.getInstance().isLogin()) {
                showGuideLoginDialog();
                return;
            }
            if (hamikoContainer != null && hamikoContainer.getVisibility() == View.VISIBLE) {
                // The open event is posted only when the container is visible, a network is
                // available, and the host activity is MainActivityV5.
                if (SystemManager.checkNetWorkState(requireActivity())) {
                    Activity current = requireActivity();
                    if (!(current instanceof MainActivityV5)) return;
                    BusProvider.getInstance().post(new NotifyOpenHamikoFromMainEvent(""));
                }
            }
        } else if (v.getId() == R.id.imgBookCloub) {
            // Logged for every tap. Guests get no further action, and logged-in users need a
            // visible button, a network and a MainActivityV5 host.
            HBApplication.setFirebaseLogEvent(getString(R.string.category_bookcloub), getString(R.string.action_open), UserPreferencesManager.getInstance().getLBSLoginTPUUsername(), "");
            if (PersonalLogic.getInstance().isLogin()) {
                if (imgBookCloub != null && imgBookCloub.getVisibility() == View.VISIBLE) {
                    if (SystemManager.checkNetWorkState(requireActivity())) {
                        Activity current = requireActivity();
                        if (!(current instanceof MainActivityV5)) return;
                        BusProvider.getInstance().post(new NotifyShowBookCloubEvent());
                    }
                }
            }
        }
    }

    /**
     * Re-evaluates the floating buttons when the login state changes. Unlike onResume, the contest
     * preference is not considered here, so the AR button follows only the guided-tour check until
     * the next onResume.
     */
    public void onLoginStatusChange(LoginStatusChangeEvent event) {
        String uToken = SystemManager.getInstance().getCurrentUser();
        boolean isBookCloubAvailable = UserPreferencesManager.getInstance().getPrefBookClubActivate(uToken);
        if (PersonalLogic.getInstance().isLogin()) {
            // Book cloub
            imgBookCloub.setVisibility(isBookCloubAvailable ? View.VISIBLE : View.GONE);
            if (PersonalLogic.getInstance().isExperience()) {
                boolean isArGuidedTourServiceAvailable = false;
                if (UserPreferencesManager.getInstance().getDataArGuidedTourServiceCheck().equalsIgnoreCase("1")) {
                    String mrBookInfo = UserPreferencesManager.getInstance().getDataArGuidedTourServiceUrl();
                    if (mrBookInfo.contains(",")) {
                        isArGuidedTourServiceAvailable = true;
                    }
                }
                imgLaunchAR.setVisibility(isArGuidedTourServiceAvailable ? View.VISIBLE : View.GONE);
            } else {
                imgLaunchAR.setVisibility(View.GONE);
            }
        } else {
            // AR
            imgLaunchAR.setVisibility(View.GONE);
            imgBookCloub.setVisibility(isBookCloubAvailable ? View.VISIBLE : View.GONE);
        }
    }

    // Method is called by onNotifyCategoryExitEvent to refresh Top6 modules.
    private void refreshTop6Modules() {
        // Rebuilds the comma-joined id list the same way addTop6Modules does. Example: if the
        // stored string is "A,B" and the new list gives "A,B,C", the modules are rebuilt; a
        // difference only in letter case does not cause a rebuild.
        List<Pair<String, String>> top6CategorySelectedTime;
        StringBuilder top6 = new StringBuilder();
        ShePair userPkg = UserPreferencesManager.getInstance().getUserLastSelectedPkg();
        String uToken = SystemManager.getInstance().getCurrentUser();

        top6CategorySelectedTime = SyncDataLogic.getInstance().getTop6CategorySelectedTimes(uToken, userPkg.first);

        if (top6CategorySelectedTime != null && !top6CategorySelectedTime.isEmpty()) {
            for (Pair<String, String> modulePair : top6CategorySelectedTime) {
                if (!top6.toString().isEmpty()) {
                    top6.append(",");
                }
                top6.append(modulePair.first);
            }
        }

        String newTop6Cat = top6.toString();
        if (!newTop6Cat.equalsIgnoreCase(top6Categories)) {
            // addModule appends, so after a rebuild the top-six modules move to the end of
            // moduleContainer.
            clearTop6Modules();
            addTop6Modules();
        }
    }

    /**
     * Removes every ModuleTopSixFragmentV5, executing each removal at once, then deletes the
     * frames recorded in top6FrameIDs and clears the list.
     */
    private void clearTop6Modules() {
        List<Fragment> activeFragmentList = getChildFragmentManager().getFragments();

        if (!activeFragmentList.isEmpty()) {
            for (Fragment fragment : activeFragmentList) {
                if (fragment instanceof ModuleTopSixFragmentV5) {
                    getChildFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
                    //Use executePendingTransactions to make sure the transactions can be completed and views are removed properly.
                    getChildFragmentManager().executePendingTransactions();
                }
            }
        }

        if (!top6FrameIDs.isEmpty()) {
            for (int frameID : top6FrameIDs) {
                moduleContainer.removeView(moduleContainer.findViewById(frameID));
            }
        }
        top6FrameIDs.clear();
    }

    /**
     * Removes every child fragment and empties every container, so a new layout can be built from
     * nothing. commonModuleContainer is set to null, so onLoadFinished ignores loader results
     * until a layout creates it again.
     */
    private void clearAllModules() {
        List<Fragment> activeFragmentList = getChildFragmentManager().getFragments();

        if (!activeFragmentList.isEmpty()) {
            for (Fragment fragment : activeFragmentList) {
                // Each BaseFragment child has its callbacks removed before removal, so callbacks
                // it posted earlier do not run against a removed fragment.
                if (fragment instanceof BaseFragment) {
                    ((BaseFragment)fragment).removeAllCallbacks();
                }

                // Every child fragment is removed here, including the category fragment and any
                // open edit or mode menu. The removals are executed together, before the
                // containers are cleared below, so no module is moved into a container of a
                // rebuilt view that no longer has it.
                getChildFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
            }
            getChildFragmentManager().executePendingTransactions();
        }

        if (commonFragments != null) {
            commonFragments.clear();
        }
        if (commonModuleAttrList != null) {
            commonModuleAttrList.clear();
        }
        if (commonModuleContainer != null) {
            commonModuleContainer.removeAllViews();
            commonModuleContainer = null;
        }
        // categoryContainer is not emptied here; its fragment was removed above, and
        // setCategoryModule replaces it on the next build.
        lastSelectedContainer.removeAllViews();

        moduleContainer.removeAllViews();
        top6FrameIDs.clear();
    }

    /**
     * Removes the given common fragment, but only if some active common fragment uses the same
     * container id. The match is by container id rather than by identity, and at most one removal
     * happens.
     */
    private void clearCommonModule(Fragment fragment) {
        int frameID = ((ModuleCommonFragmentV5)fragment).getContainerViewID();
        List<Fragment> activeFragmentList = getChildFragmentManager().getFragments();

        if (!activeFragmentList.isEmpty()) {
            for (Fragment item : activeFragmentList) {
                if (item instanceof ModuleCommonFragmentV5) {
                    if (((ModuleCommonFragmentV5)item).getContainerViewID() == frameID) {
                        if (fragment instanceof BaseFragment) {
                            ((BaseFragment) fragment).removeAllCallbacks();
                        }
                        getChildFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
                        getChildFragmentManager().executePendingTransactions();
                        return;
                    }
                }
            }
        }
    }

    /**
     * replace drops whatever category fragment is already in categoryContainer, so each build
     * shows exactly one.
     */
    private void setCategoryModule(Fragment category) {
        final FragmentTransaction transaction=getChildFragmentManager().beginTransaction();

        transaction.replace(R.id.categoryContainer, category);
        transaction.commitAllowingStateLoss();
        getChildFragmentManager().executePendingTransactions();
    }

    /**
     * Appends a new frame to moduleContainer and adds the fragment into it, so the order of calls
     * is the on-screen order. Returns the generated frame id, which callers can keep to remove the
     * frame later.
     */
    private int addModule(Fragment fragment) {
        int frameId = View.generateViewId();
        FrameLayout frameLayout = new FrameLayout(requireContext());
        frameLayout.setId(frameId);
        LinearLayout.LayoutParams flp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        moduleContainer.addView(frameLayout, flp);

        final FragmentTransaction transaction = getChildFragmentManager().beginTransaction();

        transaction.add(frameId, fragment);
        transaction.commitAllowingStateLoss();
        getChildFragmentManager().executePendingTransactions();
        return frameId;
    }

    /**
     * Needs commonModuleContainer to be non-null. The frame id is stored in the fragment before
     * the commit, so updateCommonModule can later find the frame to remove.
     */
    private int addCommonModule(Fragment fragment) {
        int frameId = View.generateViewId();
        FrameLayout frameLayout = new FrameLayout(requireContext());
        frameLayout.setId(frameId);
        LinearLayout.LayoutParams flp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        commonModuleContainer.addView(frameLayout, flp);
        if (fragment instanceof ModuleCommonFragmentV5) {
            ((ModuleCommonFragmentV5) fragment).setContainerViewID(frameId);
        }

        final FragmentTransaction transaction = getChildFragmentManager().beginTransaction();

        transaction.add(frameId, fragment);
        transaction.commitAllowingStateLoss();
        getChildFragmentManager().executePendingTransactions();
        return frameId;
    }

    /**
     * Added at the current end of moduleContainer. The layouts that use it call it before any
     * addModule, so the common modules sit above the fixed ones.
     */
    private void addCommonModuleContainer() {
        commonModuleContainer = new LinearLayout(getContext());
        commonModuleContainer.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams flp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        moduleContainer.addView(commonModuleContainer, flp);
    }

    /**
     * Example with 3 attributes and 1 fragment: index 0 updates the fragment, and indexes 1 and 2
     * each add one, for 3 in total. With 1 attribute and 3 fragments: index 0 updates, and indexes
     * 1 and 2 each remove the fragment at position 1, leaving 1. maxAmount is fixed before the
     * loop, which bounds the number of passes.
     */
    private void updateCommonModule() {
        // Assume All Common Module have separate container frame.
        int moduleAttrNumber = commonModuleAttrList.size();
        int fragmentNumber = commonFragments.size();
        int maxAmount = Math.max(moduleAttrNumber, fragmentNumber);
        int index = 0;
        while (index < maxAmount) {
            // Condition 1: Both have data.
            if(index < moduleAttrNumber && index < fragmentNumber) {
                commonFragments.get(index).update(commonModuleAttrList.get(index));
            }
            // Condition 2: Only moduleAttrNumber has more data.
            else if (index < moduleAttrNumber) {
                ModuleCommonFragmentV5 fragmentV5 = ModuleCommonFragmentV5.newInstance(commonModuleAttrList.get(index));
                commonFragments.add(fragmentV5);
                addCommonModule(fragmentV5);
                fragmentNumber = commonFragments.size();
            }
            // Condition 3: Only fragmentNumber has more data. Remove the extra Fragment.
            else {
                // The removal is always at position moduleAttrNumber, the first surplus fragment,
                // because the list shrinks on each pass and index no longer points at the surplus.
                ModuleCommonFragmentV5 fragmentV5 = commonFragments.remove(moduleAttrNumber);
                int frameId = fragmentV5.getContainerViewID();
                clearCommonModule(fragmentV5);
                View view = commonModuleContainer.findViewById(frameId);
                if (view != null) {
                    commonModuleContainer.removeView(view);
                }
                fragmentNumber = commonFragments.size();
            }
            index++;
        }
    }

    /**
     * Immutable result of checkCommonModuleFlags, telling which content types have at least one
     * row.
     */
    static public class ModuleFlags {
        public final boolean hasBooks;
        public final boolean hasAudios;
        public final boolean hasBlogs;

        public ModuleFlags(boolean hasBooks, boolean hasAudios, boolean hasBlogs) {
            this.hasBooks = hasBooks;
            this.hasAudios = hasAudios;
            this.hasBlogs = hasBlogs;
        }
    }

    /**
     * Runs a blocking query with selection arguments {token, package, category, size, "0"}. For
     * each row whose Count is above 0, DataType 0 sets hasBooks, 1 sets hasAudios and 2 sets
     * hasBlogs; other types are ignored. An empty or null cursor gives all false. A missing column
     * throws, and the cursor is closed in finally either way.
     */
    public ModuleFlags checkCommonModuleFlags(String tokenID, String pkgID, String catID, String size) {
        boolean hasBooks = false;
        boolean hasAudios = false;
        boolean hasBlogs = false;

        Cursor cursor = null;
        try {
            cursor = HBApplication.getAppContext().getContentResolver().query(BookMutliCmdProvider.URI_CommonModule, null, null,
                    new String[]{tokenID, pkgID, catID, size, "0"}, null);
            if (cursor != null && cursor.moveToFirst()) {
                int dataTypeIndex = cursor.getColumnIndexOrThrow("DataType");
                int countIndex = cursor.getColumnIndexOrThrow("Count");
                do {
                    int dataType = cursor.getInt(dataTypeIndex);
                    int count = cursor.getInt(countIndex);
                    if (count > 0) {
                        if (dataType == 0) {
                            hasBooks = true;
                        } else if (dataType == 1) {
                            hasAudios = true;
                        } else if (dataType == 2) {
                            hasBlogs = true;
                        }
                    }
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return new ModuleFlags(hasBooks, hasAudios, hasBlogs);
    }

    /**
     * Experience users get only the magazine module, and others also get the
     * purchase-recommendation module. setEmptyViewByModuleCount's thresholds for "-1" (1 or 2
     * children) match these counts.
     */
    private void addRecommendModules() {
        addModule(ModuleRecommendMagzFragmentV5.newInstance());
        if(!PersonalLogic.getInstance().isExperience()) {
            addModule(ModuleRecommendBuyFragmentV5.newInstance(1));
        }
    }

    /**
     * Sets the category fragment with its second argument false, unlike the package layouts, and
     * then adds three modules, so there are four children in all.
     */
    private void addBoughtBookModules() {
        setCategoryModule(ModuleCategoryFragmentV5.newInstance(UserPreferencesManager.getInstance().getUserLastSelectedPkg().first, false));
        addModule(ModuleRecommendBuyFragmentV5.newInstance(0));
        addModule(ModuleRecentBuyFragmentV5.newInstance());
        addModule(ModuleReadLastFragmentV5.newInstance());
    }

    /**
     * Experience users skip four of the modules. The common container comes first and the top-six
     * modules come last.
     */
    private void addMainPackageModules(boolean isModeStyle) {
        boolean isExperience = PersonalLogic.getInstance().isExperience();
        setCategoryModule(ModuleCategoryFragmentV5.newInstance(UserPreferencesManager.getInstance().getUserLastSelectedPkg().first, true));
        if (isModeStyle) {
            addCommonModuleContainer();

            if (!isExperience) {
                addModule(ModuleReadUsualFragmentV5.newInstance());
            }
            if (!isExperience) {
                addModule(ModuleFollowedFragmentV5.newInstance());
            }
            addModule(ModuleNewArrivalFragmentV5.newInstance());

            addModule(ModuleLimitFragmentV5.newInstance());
            addModule(ModuleOMIAFragmentV5.newInstance());
            addModule(ModuleReadLastFragmentV5.newInstance());

            if (!isExperience) {
                addModule(ModuleListenLastFragmentV5.newInstance());
            }
            if (!isExperience) {
                addModule(ModuleAdvFragmentV5.newInstance());
            }
            addModule(ModuleBlogFragmentV5.newInstance());
            addModule(ModulePopularFragmentV5.newInstance());

            addTop6Modules();
        }
    }

    /**
     * Fewer modules than the main package, with no common-module container and no check on the
     * experience state.
     */
    private void addExtraPackageModules(boolean isModeStyle) {
        setCategoryModule(ModuleCategoryFragmentV5.newInstance(UserPreferencesManager.getInstance().getUserLastSelectedPkg().first, true));
        if (isModeStyle) {

            addModule(ModuleNewArrivalFragmentV5.newInstance());
            addModule(ModuleReadLastFragmentV5.newInstance());
            addModule(ModuleFollowedFragmentV5.newInstance());
            addTop6Modules();
        }
    }

    /**
     * The guest layout has its own fixed list, with the common container first and the top-six
     * modules last.
     */
    private void addGuestMainModules(boolean isModeStyle) {
        setCategoryModule(ModuleCategoryFragmentV5.newInstance(UserPreferencesManager.getInstance().getUserLastSelectedPkg().first, true));

        if (isModeStyle) {
            addCommonModuleContainer();

            addModule(ModuleNewArrivalFragmentV5.newInstance());

            addModule(ModuleLimitFragmentV5.newInstance());
            addModule(ModuleOMIAFragmentV5.newInstance());
            addModule(ModuleReadLastFragmentV5.newInstance());
            addModule(ModuleAdvFragmentV5.newInstance());
            addModule(ModuleBlogFragmentV5.newInstance());
            addModule(ModulePopularFragmentV5.newInstance());
            addTop6Modules();
        }
    }

    /**
     * Returns false, so refreshFilter always builds the default order.
     */
    private boolean isModuleOrderfromServer() {
        return false;
    }

    /**
     * Resets top6Categories and then adds one module per pair, in list order, collecting ids as
     * "A,B". The book fetch uses the same two-minute throttle as the swipe refresh, and the time
     * stamp is saved as soon as the fetch is scheduled.
     */
    private void addTop6Modules() {
        top6Categories = "";
        ShePair userPkg = UserPreferencesManager.getInstance().getUserLastSelectedPkg();
        String uToken = SystemManager.getInstance().getCurrentUser();
        List<Pair<String, String>> categories = SyncDataLogic.getInstance().getTop6CategorySelectedTimes(uToken, userPkg.first);
        if (categories != null && !categories.isEmpty()) {
            for(Pair<String, String> item:categories) {
                int frameID = addModule(ModuleTopSixFragmentV5.newInstance(item.first, item.second));
                top6FrameIDs.add(frameID);

                if (!top6Categories.isEmpty()) {
                    top6Categories += ",";
                }
                top6Categories += item.first;
            }
        }
        if (!top6Categories.isEmpty()) {
            long timeLimit = UserPreferencesManager.getInstance().getPrefGetBooksTimeLimit(uToken, userPkg.first, "TOP6");
            // Example: with a stored value of 100000, a call at 220001 gives 120001, which is more
            // than 120000, so it fetches; a call at 220000 does not.
            if (timeLimit == -1 || System.currentTimeMillis() - timeLimit > 2 * 60 * 1000) {
                mHandler.postDelayed(() -> {
                    // The lambda reads the top6Categories field when it runs one second later, so
                    // a rebuild within that second changes what is requested.
                    SyncDataLogic.getInstance().getBookListV5(userPkg.first, top6Categories, "TOP6");
                }, 1000);
                UserPreferencesManager.getInstance().setPrefGetBooksTimeLimit(uToken, userPkg.first, "TOP6");
            }
        }
    }

    /*
    --------------------------------------------------------------------
    Override fragment: Start of Fragment Data Operation Methods.
    --------------------------------------------------------------------
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The package is fixed to "PKG_10001" whatever package is selected, which is why refresh
        // restarts the loader only for that package.
        switch (id) {
        case ID_MODULE_COMMON_LIST:
            String userTokenID = SystemManager.getInstance().getCurrentUser();
            String pkgID = "PKG_10001";
            return BookShelfLogic.getInstance().getCommonModuleListLoader(userTokenID, pkgID);
        default:
            return null;
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        int id = loader.getId();
        // Applied only when commonModuleContainer exists and the cursor is non-null; otherwise the
        // result is dropped.
        if (id == ID_MODULE_COMMON_LIST && moduleContainer != null && commonModuleContainer != null && data != null) {
            syncCommonModule(data);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Nothing to release: syncCommonModule copies the values out of the cursor and does not
        // keep it.
        int id = loader.getId();
        switch (id) {
        case ID_MODULE_COMMON_LIST:
            break;
        }
    }

    /*
     Save data to list. for later on creating fragment based on this list.
     */
    synchronized private void syncCommonModule(@NonNull Cursor data) {
        // Synchronized with refreshFilter on this fragment, so a rebuild and a sync do not
        // interleave their list changes.
        commonModuleAttrList.clear();

        if (data.moveToFirst()) {
            do {
                CommonModuleAttr attr = new CommonModuleAttr();
                // Load Common Module Attribute.
                attr.cat_id = data.getString(data.getColumnIndexOrThrow("cat_id"));
                attr.name = data.getString(data.getColumnIndexOrThrow("name"));
                attr.priority = data.getInt(data.getColumnIndexOrThrow("priority"));
                attr.hasSecondLayer = (data.getInt(data.getColumnIndexOrThrow("hasSecondLayer")) == 1);
                attr.isBookOnly = (data.getInt(data.getColumnIndexOrThrow("isBookOnly")) == 1);

                // Rows whose cat_id contains "_0" are always skipped. Other rows are skipped when
                // an earlier kept row has the same cat_id or name, ignoring case. Example: rows
                // (10, "News"), (11, "news") and (12_0, "Mode") keep only (10, "News").
                boolean alreadyInList = attr.cat_id.contains("_0");
                if (!alreadyInList) {
                    for (CommonModuleAttr item : commonModuleAttrList) {
                        if (item.cat_id.equalsIgnoreCase(attr.cat_id) || item.name.equalsIgnoreCase(attr.name)) {
                            alreadyInList = true;
                            break;
                        }
                    }
                }
                if (!alreadyInList) {
                    commonModuleAttrList.add(attr);
                }
            } while (data.moveToNext());
        }

        updateCommonModule();
    }

    /*
    --------------------------------------------------------------------
    Override fragment: Start of Fragment Sub UI operation methods.
    --------------------------------------------------------------------
     */
    private boolean allowRefresh() {
        // elapsedRealtime is monotonic, so wall-clock changes do not affect the window. Example
        // with the last accepted refresh at 10000: a call at 11500 is refused and the stamp stays
        // at 10000, while a call at 12000 is accepted and becomes the new stamp.
        long curRefreshTime = SystemClock.elapsedRealtime();
        if ((curRefreshTime - startRefreshTime) < PREVENT_TOO_CLOSE_REFRESH_TIME) {
            return false;
        }
        startRefreshTime = curRefreshTime;

        return true;
    }

    /**
     * Counts every child fragment, including the category fragment and any open menu, and hides
     * the empty view once the count reaches the threshold for the layout. It never shows the view
     * again; refreshFilter does that. Example: a logged-in user on the main package needs the
     * category fragment plus two modules, 3 in all.
     */
    synchronized private void setEmptyViewByModuleCount() {
        if(isAdded()) {
            int moduleCount = getChildFragmentManager().getFragments().size();
            boolean isExperience = PersonalLogic.getInstance().isExperience();
            ShePair userPkg = UserPreferencesManager.getInstance().getUserLastSelectedPkg();
            String packageID = userPkg.first.toLowerCase();
            if (PersonalLogic.getInstance().isLogin()) {
                if (packageID.equalsIgnoreCase("-1")) {
                    // && binds before ||, so this reads (not experience and at least 2) or
                    // (experience and at least 1).
                    if (!isExperience && moduleCount >= 2 || isExperience && moduleCount >= 1) {
                        hideEmptyView();
                    }
                } else if (packageID.equalsIgnoreCase("0")) {
                    if (moduleCount >= 2) {
                        hideEmptyView();
                    }
                } else if (packageID.contains("PKG_10001".toLowerCase())) {
                    if (moduleCount >= 3) {
                        hideEmptyView();
                    }
                } else {
                    if (moduleCount >= 2) {
                        hideEmptyView();
                    }
                }
            } else {
                if (packageID.equalsIgnoreCase("-1")) {
                    if (moduleCount >= 2) {
                        hideEmptyView();
                    }
                } else {
                    if (moduleCount >= 3) {
                        hideEmptyView();
                    }
                }
            }
        }
    }

    /**
     * Debounces the count check: a pending check is dropped and a new one is sent 200 ms later, so
     * a burst of visibility events gives a single check.
     */
    synchronized private void sendMessageToCheckModuleCount() {
        mHandler.removeMessages(MSG_CHECK_MODULE_COUNT);
        mHandler.sendEmptyMessageDelayed(MSG_CHECK_MODULE_COUNT, 200);
    }

    /**
     * Posted so the fragment transaction for the menu runs on the main thread.
     */
    public void onNotifyOpenModuleEditMenuEvent(NotifyOpenModuleEditMenuEvent event) {
        mHandler.post(() -> {
            showMainPageEditMenu(event.getOpenMenuFrom(), event.getArgList());
        });
    }

    public void onNotifyCloseModuleEditMenuEvent(NotifyCloseModuleEditMenuEvent event) {
        mHandler.post(() -> {
            hideMainPageEditMenu();
        });
    }

    /**
     * Every visibility change from a module reschedules the debounced empty-view check.
     */
    public void onNotifyModuleVisibilityChangeEvent(NotifyModuleVisibilityChangeEvent event) {
        sendMessageToCheckModuleCount();
    }

    /**
     * Refreshes the top-six modules only in layouts that contain them. Logged-in users on an extra
     * package always refresh. On the main package, and for guests on any package other than "-1",
     * the refresh happens only in mode style.
     */
    public void onNotifyCategoryExitEvent(NotifyCategoryExitEvent event) {
        ShePair userPkg = UserPreferencesManager.getInstance().getUserLastSelectedPkg();
        String packageID = userPkg.first.toLowerCase();
        if (PersonalLogic.getInstance().isLogin()) {
            if (!packageID.equalsIgnoreCase("-1") && !packageID.equalsIgnoreCase("0")) {
                if (!packageID.contains("PKG_10001".toLowerCase())) {
                    refreshTop6Modules();
                } else {
                    String uToken = SystemManager.getInstance().getCurrentUser();
                    boolean isModeStyle = UserPreferencesManager.getInstance().getPrefHomeIsModuleType(uToken);
                    if (isModeStyle) {
                        refreshTop6Modules();
                    }
                }
            }
        } else {
            if (!packageID.equalsIgnoreCase("-1")) {
                String uToken = SystemManager.getInstance().getCurrentUser();
                boolean isModeStyle = UserPreferencesManager.getInstance().getPrefHomeIsModuleType(uToken);
                if (isModeStyle) {
                    refreshTop6Modules();
                }
            }
        }
    }

    /**
     * The loader is restarted only while the host reports that the new home is visible, and the
     * restart is posted to run on the main thread.
     */
    public void onNotifyCommonModuleDataReadyEvent(NotifyCommonModuleDataReadyEvent event) {
        if (getActivity() != null) {
            MainActivityV5 mainActivity = (MainActivityV5) getActivity();
            if (mainActivity.isNewHomeVisibled()) {
                if (mHandler != null) {
                    mHandler.post(() -> {
                        restartLoader();
                    });
                }
            }
        }
    }

    public void onNotifyClearCommonModuleEvent(NotifyClearCommonModuleEvent event) {
        if (getActivity() != null) {
            MainActivityV5 mainActivity = (MainActivityV5) getActivity();
            if (mainActivity.isNewHomeVisibled()) {
                if (mHandler != null) {
                    mHandler.post(() -> {
                        restartLoader();
                    });
                }
            }
        }
    }

    public boolean isMainPageEditMenuOn() {
        return mIsMainPageEditMenuOn;
    }

    /**
     * Reuses the existing menu fragment if the weak reference still holds one; otherwise a new one
     * is created with these arguments. After the menu is shown, any visible floating views are
     * slid up by the height of the menu content so they are not covered.
     */
    public void showMainPageEditMenu(NotifyOpenModuleEditMenuEvent.OPEN_MENU_FROM openMenuFrom, List<String> argList) {
        if (!mIsMainPageEditMenuOn) {
            if (menuFragmentRef == null || menuFragmentRef.get() == null) {
                menuFragmentRef = new WeakReference<>(ModuleEditMenuFragmentV5.newInstance(openMenuFrom, argList));
            }
            menuContainer.setVisibility(View.VISIBLE);
            replaceMenu(menuFragmentRef.get(), R.anim.main_bottom_in, R.anim.main_top_out);

            mIsMainPageEditMenuOn = true;

            if ((hamikoContainer != null && hamikoContainer.getVisibility() == View.VISIBLE) || (imgBookCloub != null && imgBookCloub.getVisibility() == View.VISIBLE) || (imgLaunchAR != null && imgLaunchAR.getVisibility() == View.VISIBLE)) {
                // Posted to menuContainer so the measurement runs after the replaced menu
                // fragment's view is attached.
                menuContainer.post(() -> {
                    Fragment fragment = getChildFragmentManager().findFragmentByTag(REPLACE_MENU_TAG);
                    if (fragment != null && fragment.getView() != null) {
                        View fragmentsContainer = fragment.getView().findViewById(R.id.fullContainer);

                        if (fragmentsContainer == null && fragment.getView() instanceof ViewGroup) {
                            ViewGroup parent = (ViewGroup) fragment.getView();
                            if (parent.getChildCount() > 0) {
                                fragmentsContainer = parent.getChildAt(0);
                            }
                        }

                        if (fragmentsContainer != null) {
                            // Measuring with UNSPECIFIED gives the content's natural height; for
                            // example, 600 px moves each visible view to translationY -600 over
                            // 300 ms.
                            fragmentsContainer.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
                            int distance = fragmentsContainer.getMeasuredHeight();
                            if (hamikoContainer != null && hamikoContainer.getVisibility() == View.VISIBLE) {
                                hamikoContainer.animate().translationY(-distance).setDuration(300).start();
                            }
                            if (imgBookCloub != null && imgBookCloub.getVisibility() == View.VISIBLE) {
                                imgBookCloub.animate().translationY(-distance).setDuration(300).start();
                            }
                            if (imgLaunchAR != null && imgLaunchAR.getVisibility() == View.VISIBLE) {
                                imgLaunchAR.animate().translationY(-distance).setDuration(300).start();
                            }
                        } else {
                            // Fallback: move the floating views up by about 280dp.
                            float distance = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 280, getResources().getDisplayMetrics());
                            if (hamikoContainer != null && hamikoContainer.getVisibility() == View.VISIBLE) {
                                hamikoContainer.animate().translationY(-distance).setDuration(300).start();
                            }
                            if (imgBookCloub != null && imgBookCloub.getVisibility() == View.VISIBLE) {
                                imgBookCloub.animate().translationY(-distance).setDuration(300).start();
                            }
                            if (imgLaunchAR != null && imgLaunchAR.getVisibility() == View.VISIBLE) {
                                imgLaunchAR.animate().translationY(-distance).setDuration(300).start();
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * The removal uses commit, which runs later and is not executed at once. The flag is reset
     * right away, and all three floating views slide back to 0 whether or not they were visible.
     */
    public void hideMainPageEditMenu() {
        if (mIsMainPageEditMenuOn) {
            Fragment fragment = getChildFragmentManager().findFragmentByTag(REPLACE_MENU_TAG);
            if (fragment != null) {
                FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
                transaction.remove(fragment);
                transaction.commit();
            }

            // Non-null here, because showMainPageEditMenu assigns it before setting the flag that
            // this method checks.
            menuFragmentRef.clear();
            menuContainer.setVisibility(View.GONE);

            mIsMainPageEditMenuOn = false;

            if (hamikoContainer != null) {
                hamikoContainer.animate().translationY(0).setDuration(300).start();
            }
            if (imgBookCloub != null) {
                imgBookCloub.animate().translationY(0).setDuration(300).start();
            }
            if (imgLaunchAR != null) {
                imgLaunchAR.animate().translationY(0).setDuration(300).start();
            }
        }
    }

    private void replaceMenu(Fragment fragment, int... customAnimRes) {

        // Uses REPLACE_MENU_TAG, the tag that hideMainPageEditMenu and the measuring code look up.
        switchContentFragment(fragment, R.id.menuContainer, REPLACE_MENU_TAG, customAnimRes);
    }

    /**
     * Does nothing when a fragment of the same simple class name is already under this tag, so a
     * new instance of that class with different arguments is not swapped in. Animations apply only
     * when exactly 2 or 4 resource ids are given; any other count commits with none.
     */
    synchronized public void switchContentFragment(Fragment fragment, int resId, String tag, int... customAnimRes) {
        if (fragment == null) {
            return;
        }
        String incomingSimpleName = fragment.getClass().getSimpleName();
        String oriFragSimpleName = "";
        Fragment tempFragment = getChildFragmentManager().findFragmentByTag(tag);
        if (tempFragment != null) {
            oriFragSimpleName = tempFragment.getClass().getSimpleName();
        }
        if (incomingSimpleName.equals(oriFragSimpleName)) {
            return;
        }

        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();

        switch (customAnimRes.length) {
        case 2:
            transaction.setCustomAnimations(customAnimRes[0], customAnimRes[1]);
            break;
        case 4:
            transaction.setCustomAnimations(customAnimRes[0], customAnimRes[1], customAnimRes[2], customAnimRes[3]);
            break;
        }

        transaction.replace(resId, fragment, tag);
        transaction.commitAllowingStateLoss();
        getChildFragmentManager().executePendingTransactions();
    }

    /**
     * Time stamp of the last accepted refresh in elapsedRealtime milliseconds, starting at 0;
     * allowRefresh reads and updates it.
     */
    protected long startRefreshTime = 0;
    protected final int PREVENT_TOO_CLOSE_REFRESH_TIME = 2000;

    /**
     * Implemented by child modules that can refresh their visible items on request.
     */
    public interface VisibleChildUpdatable {
        void updateVisibleChild();
    }

    /**
     * Forwards the call only to direct child fragments that implement VisibleChildUpdatable;
     * deeper descendants are not reached.
     */
    public void updateVisibleChild() {
        List<Fragment> fragments = getChildFragmentManager().getFragments();

        if (!fragments.isEmpty()) {
            for (Fragment fragment : fragments) {
                if (fragment instanceof VisibleChildUpdatable) {
                    ((VisibleChildUpdatable) fragment).updateVisibleChild();
                }
            }
        }
    }

    /**
     * Two posts in sequence: this one shows the empty view, and showShelfLoadingView posts again,
     * so the animation starts on a later pass of the looper. The isAdded check happens when the
     * call is made, not when the post runs.
     */
    private void showEmptyView() {
        if(isAdded()) {
            if (mHandler != null && emptyView != null) {
                mHandler.post(() -> {
                    emptyView.setVisibility(View.VISIBLE);
                    showShelfLoadingView();
                });
            }
        }
    }

    private void hideEmptyView() {
        if(isAdded()) {
            if (mHandler != null && emptyView != null) {
                mHandler.post(() -> {
                    emptyView.setVisibility(View.GONE);
                    hideShelfLoadingView();
                });
            }
        }
    }

    private void showShelfLoadingView() {
        if(isAdded()) {
            if (mHandler != null && shelfLoadingView != null) {
                mHandler.post(() -> {
                    shelfLoadingView.setVisibility(View.VISIBLE);
                    // The animation is loaded fresh on every call and replaces any animation
                    // already running on the view.
                    Animation animation = AnimationUtils.loadAnimation(HBApplication.getAppContext(), R.anim.new_home_defbg_anim);
                    shelfLoadingView.startAnimation(animation);
                });
            }
        }
    }

    private void hideShelfLoadingView() {
        if(isAdded()) {
            if (mHandler != null && shelfLoadingView != null) {
                mHandler.post(() -> {
                    shelfLoadingView.setVisibility(View.GONE);
                    shelfLoadingView.clearAnimation();
                });
            }
        }
    }

    /**
     * Posted so the dialog is built on the main thread. It cannot be cancelled, and its login
     * button opens WebLoginActivity only when a network is available.
     */
    private void showGuideLoginDialog() {
        mHandler.post(() -> {
            Dialog alertDialog = new CustomAlertDialogBuilder(getActivity(), R.style.ShelfBookInfoDialog,
                    "\n" + getResources().getString(R.string.kbook_alert_no_login),
                    getResources().getString(R.string.mission_guest_guide_to_login_btn_cancel),
                    getResources().getString(R.string.mission_guest_guide_to_login_btn_login),
                    new CustomAlertDialogBuilder.CustomAlertDialogListener() {
                        @Override
                        public void onLeftBtnOnClick() {
                        }

                        @Override
                        public void onRightBtnOnClick() {
                            if (SystemManager.checkNetWorkState(getActivity())) {
                                Intent intent = new Intent();
                                intent.setClass(requireActivity(), WebLoginActivity.class);
                                startActivity(intent);
                            }
                        }
                    });
            alertDialog.setCancelable(false);
            alertDialog.show();
        });
    }

    private final Object mEventBusHandler = new Object() {
        @Subscribe
        public void onNotifyMainPageRefreshEvent(NotifyMainPageRefreshEvent event) {
            MainPageFragmentV5.this.onNotifyMainPageRefreshEvent(event);
        }

        @Subscribe
        public void onLoginStatusChange(LoginStatusChangeEvent event) {
            MainPageFragmentV5.this.onLoginStatusChange(event);
        }

        @Subscribe
        public void onNotifyOpenModuleEditMenuEvent(NotifyOpenModuleEditMenuEvent event) {
            MainPageFragmentV5.this.onNotifyOpenModuleEditMenuEvent(event);
        }

        @Subscribe
        public void onNotifyCloseModuleEditMenuEvent(NotifyCloseModuleEditMenuEvent event) {
            MainPageFragmentV5.this.onNotifyCloseModuleEditMenuEvent(event);
        }

        @Subscribe
        public void onNotifyModuleVisibilityChangeEvent(NotifyModuleVisibilityChangeEvent event) {
            MainPageFragmentV5.this.onNotifyModuleVisibilityChangeEvent(event);
        }

        @Subscribe
        public void onNotifyCategoryExitEvent(NotifyCategoryExitEvent event) {
            MainPageFragmentV5.this.onNotifyCategoryExitEvent(event);
        }

        @Subscribe
        public void onNotifyCommonModuleDataReadyEvent(NotifyCommonModuleDataReadyEvent event) {
            MainPageFragmentV5.this.onNotifyCommonModuleDataReadyEvent(event);
        }

        @Subscribe
        public void onNotifyClearCommonModuleEvent(NotifyClearCommonModuleEvent event) {
            MainPageFragmentV5.this.onNotifyClearCommonModuleEvent(event);
        }

        @Subscribe
        public void onNotifyGetHamikoInfo(RequestEventGetHamikoInfo event) {
            MainPageFragmentV5.this.onNotifyGetHamikoInfo(event);
        }

        @Subscribe
        public void onNotifyShowModeMenuEvent(NotifyShowModeMenuEvent event) {
            MainPageFragmentV5.this.onNotifyShowModeMenuEvent(event);
        }
    };

    /**
     * Acts only on SUCCESS events, and only while the fragment is attached, the activity is live
     * and the user is logged in. Unlike refreshHamiko, the icon load keeps Glide's default
     * caching, and a blank title becomes the default name before the second line is added.
     */
    public void onNotifyGetHamikoInfo(RequestEventGetHamikoInfo event) {
        if (event.eventType == RequestEventGetHamikoInfo.EventType.SUCCESS) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (!isAdded() || getContext() == null) {
                        return;
                    }

                    FragmentActivity activity = getActivity();
                    if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
                        return;
                    }

                    boolean isLogin = PersonalLogic.getInstance().isLogin();
                    if (!isLogin) {
                        return;
                    }

                    Glide.with(MainPageFragmentV5.this)
                            .load(event.serverHamikoInfo.getIcon())
                            .fallback(R.drawable.profile_default)
                            .error(R.drawable.profile_default)
                            .into(imgHamiko);

                    String title = event.serverHamikoInfo.getTitle();
                    if (title == null || title.isEmpty()) {
                        title = "Hamiko";
                    }
                    title += "\n陪你找書刊";
                    txHamiko.setText(title);
                }
            });
        }
    }

    /**
     * Each event creates a new menu for the event's package and replaces whatever is in
     * modeMenuContainer, executing at once.
     */
    public void onNotifyShowModeMenuEvent(NotifyShowModeMenuEvent event) {
        mHandler.post(() -> {
            modeMenuContainer.setVisibility(View.VISIBLE);
            ModeMenuFragment fragment = ModeMenuFragment.newInstance(event.getPkg());
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            transaction.replace(R.id.modeMenuContainer, fragment);
            transaction.commitAllowingStateLoss();
            getChildFragmentManager().executePendingTransactions();
        });
    }

    @Override
    public void onCloseModeMenu() {
        mHandler.post(() -> {
            Fragment fragment = getChildFragmentManager().findFragmentById(R.id.modeMenuContainer);
            if (fragment != null) {
                getChildFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
            }
            modeMenuContainer.setVisibility(View.GONE);
        });
    }
}
