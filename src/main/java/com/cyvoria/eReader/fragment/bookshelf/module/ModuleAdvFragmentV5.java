/*
 * Shows a banner pager on the home page and fills it from a Cursor loader. findView sizes the
 * banner box from the screen width and hides it; init reads the current package and user, adds a
 * ModuleAdvPagerView and starts the loader. Each result is swapped into the pager, the container's
 * visibility follows the user's banner setting, and a visibility-change event is posted. Bus
 * events and updateVisibleChild restart the loader only while MainActivityV5 reports the new home
 * is visible, and cancel events and removeAllCallbacks destroy it. postInHandler records each
 * posted runnable so pending ones can be cancelled, and isLoaderExist tracks whether the loader is
 * live across pause and resume.
 */
package com.cyvoria.eReader.fragment.bookshelf.module;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.cyvoria.eReader.MainActivityV5;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.business.logic.CollectArticleLogic;
import com.cyvoria.eReader.fragment.BaseFragment;
import com.cyvoria.eReader.fragment.bookshelf.MainPageFragmentV5;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyBannerDataReadyEvent;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyBookListCancelLoaderEvent;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyModuleVisibilityChangeEvent;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyRefreshModuleDataEvent;
import com.cyvoria.eReader.util.events.BusProvider;
import com.cyvoria.eReader.view.ModuleAdvPagerView;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;

public class ModuleAdvFragmentV5 extends BaseFragment implements View.OnClickListener, LoaderManager.LoaderCallbacks<Cursor>, MainPageFragmentV5.VisibleChildUpdatable  {
    private static final String TAG = "ModuleAdvFragmentV5";
    /**
     * Subscribes through an inner object that forwards each event to the fragment; it is
     * registered in onAttach and unregistered in onDetach.
     */
    private final Object mEventBusHandler = new Object() {
        @Subscribe
        public void onNotifyRefreshModuleDataEvent(NotifyRefreshModuleDataEvent event) {
            ModuleAdvFragmentV5.this.onNotifyRefreshModuleDataEvent(event);
        }

        @Subscribe
        public void onNotifyBannerDataReadyEvent(NotifyBannerDataReadyEvent event) {
            ModuleAdvFragmentV5.this.onNotifyBannerDataReadyEvent(event);
        }

        @Subscribe
        public void onNotifyBookListCancelLoaderEvent(NotifyBookListCancelLoaderEvent event) {
            ModuleAdvFragmentV5.this.onNotifyBookListCancelLoaderEvent(event);
        }

    };
    private Handler mHandler;

    /**
     * Loader id shared by initLoader, restartLoader, destroyLoader and the callbacks' switch
     * statements.
     */
    private final int LOADER_ID_GET_BANNER_INFO = 3000;


    private View rootView;

    private RelativeLayout mainContainer;
    private RelativeLayout subContainer;

    private ModuleAdvPagerView mBanner;
    /**
     * Wrappers for runnables still pending on mHandler; each one removes itself when it runs.
     */
    protected ArrayList<Runnable> runnableQueue;

    private String userId = "";
    private String packageId = "";

    /**
     * The queue is created here, so postInHandler can record entries even before onCreateView.
     */
    public ModuleAdvFragmentV5() {
        runnableQueue = new ArrayList<>();
        userId = "";
        packageId = "";
    }

    public static ModuleAdvFragmentV5 newInstance() {
        return new ModuleAdvFragmentV5();
    }

    @Override
    public void onAttach(Activity activity) {
        // Registering at attach means events can arrive before the views and mHandler exist;
        // postInHandler does nothing while mHandler is null.
        super.onAttach(activity);

        // Module Fragment 監聽 Event Bus 事件
        BusProvider.getInstance().register(mEventBusHandler);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Matches the register call in onAttach; events stop after detach.
        BusProvider.getInstance().unregister(mEventBusHandler);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        rootView = inflater.inflate(R.layout.fragment_module_advertisement, container, false);

        // Until this runs, postInHandler drops every runnable.
        mHandler = new Handler(Looper.getMainLooper());
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        findView();
        init();
    }

    private void findView() {
        mainContainer = rootView.findViewById(R.id.main_container);
        subContainer = rootView.findViewById(R.id.sub_container);

        // The banner height follows the screen width at 385/1152 on tablets and 385/640 on phones;
        // a 1080-px phone gives 1080 × 385 / 640 = 649 px after truncation.
        int screenWidth = SystemManager.getInstance().getScreenWidth();
        ViewGroup.LayoutParams params = subContainer.getLayoutParams();

        if(SystemManager.getInstance().isPad()){
            params.height = (int)((float)screenWidth * 385f/1152f);
        }
        else{
            params.height = (int)((float)screenWidth * 385f/640f);
        }

        subContainer.setLayoutParams(params);
        // Stays hidden until onLoadFinished applies the user's banner setting.
        mainContainer.setVisibility(View.GONE);

    }


    private void init(){
        // Only the first value of the last-selected package pair is used.
        packageId = UserPreferencesManager.getInstance().getUserLastSelectedPkg().first;
        userId = SystemManager.getInstance().getCurrentUser();

        // init ModuleAdvertisementPager
        mBanner = new ModuleAdvPagerView(this.getActivity(), this);
        // RelativeLayout.LayoutParams的設定，可以定義(置中、靠右、靠左、置底、置相對某物...)
        RelativeLayout.LayoutParams advLayoutParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        // start 20, end 21
        advLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_START);
        // The banner is pinned to all four sides of subContainer, so it fills the sized box.
        advLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_END);
        advLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        advLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        subContainer.addView(mBanner, advLayoutParams);


        // 啟動 Loader
        initLoader();
    }

    private void initLoader() {
        // 取得 Banner 的 Loader
        LoaderManager.getInstance(this).initLoader(LOADER_ID_GET_BANNER_INFO, null, this);
        // Marks the loader live so onPause and the cancel paths know to destroy it.
        isLoaderExist = true;

    }

    private void restartLoader() {
        if (getActivity() != null) {
            // Hops to the UI thread and re-checks isAdded, because this is often called from a
            // posted runnable that may run after the fragment leaves.
            getActivity().runOnUiThread(() -> {
                if (isAdded()) {
                    LoaderManager.getInstance(this).restartLoader(LOADER_ID_GET_BANNER_INFO, null, this);
                    isLoaderExist = true;
                }
            });
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        setupListener(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        // After one second, restarts the loader only if the pause path destroyed it; when pause
        // then resume happen quickly, the pause's destroy runs first and this then restarts it.
        postInHandler(() -> {
            if (isAdded()) {
                if (!isLoaderExist) {
                    restartLoader();
                }
            }
        }, 1000);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Destroys the loader one second after pausing, clearing the flag first so a later resume
        // knows to restart it.
        postInHandler(() -> {
            if (isAdded()) {
                if (isLoaderExist) {
                    isLoaderExist = false;
                    destroyLoader(LOADER_ID_GET_BANNER_INFO);
                }
            }
        }, 1000);
    }

    @Override
    public void onStop() {
        super.onStop();
        setupListener(false);
    }

    @Override
    public void onClick(View v) {

    }


    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int id, @Nullable Bundle args) {

        switch (id) {
            case LOADER_ID_GET_BANNER_INFO:

                // The loader is built from the userId and packageId that init read.
                return CollectArticleLogic.getInstance().getHomeBannerLoader(userId, packageId);

            default:
                // Unknown ids get no loader.
                return null;
        }
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor cursor) {
        switch (loader.getId()) {

            case LOADER_ID_GET_BANNER_INFO:
                // An empty cursor is treated like none, so the pager is given null rather than
                // zero rows.
                if (cursor != null && cursor.getCount() > 0) {
                    mBanner.swapCursor(cursor);
                } else {
                    mBanner.swapCursor(null);
                }

                // banner visibility follows the user's preference
                boolean isShow = UserPreferencesManager.getInstance().getPrefIsBannerOn(SystemManager.getInstance().getCurrentUser());
                // Visibility is set again after every load, so a change in the banner setting
                // shows up on the next reload.
                mainContainer.setVisibility(isShow ? View.VISIBLE : View.GONE);

                // Tells other modules the banner may have appeared or disappeared.
                BusProvider.getInstance().post(new NotifyModuleVisibilityChangeEvent());
                break;
        }
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {
        switch (loader.getId()) {
            case LOADER_ID_GET_BANNER_INFO:
                // Releases the pager's hold on the cursor before the loader closes it.
                mBanner.swapCursor(null);
                break;
        }
    }

    public void onNotifyRefreshModuleDataEvent(NotifyRefreshModuleDataEvent event) {
        // Refresh events are ignored unless the new home is visible, avoiding reloads while it is
        // hidden.
        if (getActivity() != null && ((MainActivityV5) getActivity()).isNewHomeVisibled()) {
            postInHandler(this::restartLoader);
        }
    }

    public void onNotifyBannerDataReadyEvent(NotifyBannerDataReadyEvent event) {
        if (getActivity() != null && ((MainActivityV5) getActivity()).isNewHomeVisibled()) {
            // The 500 ms delay gives the banner data time to settle before reloading.
            postInHandler(this::restartLoader, 500);
        }
    }

    public void onNotifyBookListCancelLoaderEvent(NotifyBookListCancelLoaderEvent event) {
        // Pending restarts are cancelled first so they cannot revive the loader after it is
        // destroyed below.
        removeHandlerCallbacks();
        if (mHandler != null) {
            if (isLoaderExist) {
                mHandler.post(() -> {
                    // Posted straight to mHandler rather than through postInHandler, so later
                    // removeHandlerCallbacks calls cannot cancel this destroy.
                    destroyLoader(LOADER_ID_GET_BANNER_INFO);
                    isLoaderExist = false;
                });
            }
        }
    }

    /**
     * Zero delay means an immediate post rather than postDelayed.
     */
    private void postInHandler(Runnable runnable) {
        postInHandler(runnable, 0);
    }

    /**
     * Every posted runnable is recorded so removeHandlerCallbacks can cancel it. Each entry leaves
     * the list when it runs, and nothing is recorded when mHandler is null.
     */
    private void postInHandler(Runnable runnable, long delayInMs) {
        if (mHandler != null) {
            runnableQueue.add(new Runnable() {
                @Override
                public void run() {
                    runnableQueue.remove(this);
                    runnable.run();
                }
            });
            if (delayInMs > 0) {
                // The wrapper just added is the one posted, not the raw runnable, so
                // removeCallbacks can later match it.
                mHandler.postDelayed(runnableQueue.get(runnableQueue.size() - 1), delayInMs);
            } else {
                mHandler.post(runnableQueue.get(runnableQueue.size() - 1));
            }
        }
    }

    /**
     * removeCallbacks with a null token removes the runnable whatever token it was posted with;
     * the queue is then emptied, and any given message ids are removed as well.
     */
    private void removeHandlerCallbacks(int... messageIds) {
        if (runnableQueue != null && mHandler != null) {
            for (Runnable runnable : runnableQueue) {
                if (mHandler != null) {
                    mHandler.removeCallbacks(runnable, null);
                }
            }
            runnableQueue.clear();
        }
        if (messageIds != null && messageIds.length > 0 && mHandler != null) {
            for (int messageId : messageIds) {
                if (mHandler != null) {
                    mHandler.removeMessages(messageId);
                }
            }
        }
    }

    @Override
    public void removeAllCallbacks() {
        // Destroys the loader only if it is live and clears the flag, so a later resume restarts
        // it.
        if (isLoaderExist) {
            destroyLoader(LOADER_ID_GET_BANNER_INFO);
            isLoaderExist = false;
        }

        removeHandlerCallbacks();

        // The base class runs its own cleanup after this fragment's loader and handler work is
        // cancelled.
        super.removeAllCallbacks();
    }

    private void setupListener(boolean isEnable) {
    }

    @Override
    public void updateVisibleChild() {
        // Called when this child becomes visible; it reloads the banner, but only while the new
        // home is visible.
        if (getActivity() != null && ((MainActivityV5) getActivity()).isNewHomeVisibled()) {
            postInHandler(this::restartLoader);
        }
    }
}
