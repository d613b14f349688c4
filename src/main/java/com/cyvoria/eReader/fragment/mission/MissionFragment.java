/*
 * Shows the mission page as one list whose contents switch among three categories (activities,
 * awards and point exchange), each backed by its own cursor adapter and loader. The selected
 * category id ("0", "1" or "2") is both the index into mAdapters and the loader id, so
 * onCreateLoader and onLoadFinished route cursors by that number. Tapping an activity or award
 * marks it read in the local database and opens the content screen. Tapping an exchange item asks
 * for confirmation and sends the exchange request; the bus handler then shows a toast and re-syncs
 * missions, points and books. The last chosen category is saved per user and restored on the next
 * view creation.
 */
package com.cyvoria.eReader.fragment.mission;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import androidx.cursoradapter.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.RecyclerView;

import com.cyvoria.eReader.MainActivityV5;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.activity.MissionContentActivity;
import com.cyvoria.eReader.adapter.MissionActivityListAdapter;
import com.cyvoria.eReader.adapter.MissionAwardsAdapter;
import com.cyvoria.eReader.adapter.MissionExchangeAdapter;
import com.cyvoria.eReader.business.logic.BookShelfLogic;
import com.cyvoria.eReader.business.logic.SyncDataLogic;
import com.cyvoria.eReader.data.BookShelfTabItem;
import com.cyvoria.eReader.fragment.BaseFragment;
import com.cyvoria.eReader.manager.KollectDialogFragment;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.manager.db.BookDBManager;
import com.cyvoria.eReader.util.events.BusProvider;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventGetMissionDoExchange;
import com.cyvoria.eReader.view.ShelfCategoryListLayoutV5;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;

/**
 * 任務頁 (主畫面第 4 個分頁)：活動、獎勵、點數兌換三個分類。
 * 點選活動或獎勵時開啟 MissionContentActivity 顯示內容。
 */
public class MissionFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor>
{
    /**
     * Category ids are decimal strings of the positions 0 to 2. categoryIndex parses them back to
     * ints that index mAdapters and name loaders, so these three values must stay consecutive from
     * zero and in the same order as the adapters and tab names.
     */
    public static final String CATEGORY_ID_ACTIVITY = "0";
    public static final String CATEGORY_ID_AWARDS = "1";
    public static final String CATEGORY_ID_EXCHANGE = "2";

    /**
     * Tells MissionContentActivity whether the opened item is an activity or an award; in this
     * class exchange items never open the content screen.
     */
    public enum MissionType {
        ACTIVITY,
        AWARDS
    }

    /**
     * Values arrive through the activity adapter's callback and are forwarded unchanged as an
     * Intent extra, which works because enums are Serializable.
     */
    public enum MissionActivityType {
        CHECKIN_3,
        CHECKIN_7,
        FILL_IN,
        DOWNLOAD,
        OMIA,
        RENT
    }

    /**
     * Forwarded unchanged as an Intent extra by openAwards, like the activity types.
     */
    public enum MissionAwardsType {
        POINT,
        TRIAL,
        BOOK_ANY,
        BOOK_DISCOUNT,
        BOOK_SPECIFY,
        GIFT
    }

    /**
     * Tab entries built by initCategoryView, one per category in id order.
     */
    private final ArrayList<BookShelfTabItem> mCategoryList = new ArrayList<>();
    /**
     * Defaults to activities; onCreateView replaces it only with a saved "1" or "2", so any other
     * stored value falls back to this.
     */
    private String mCurrentCategoryId = CATEGORY_ID_ACTIVITY;

    private View mRootView;
    private ListView mMissionList;
    private View mEmptyLayout;
    private ShelfCategoryListLayoutV5 mCategoryListView;
    private Handler mHandler;
    /**
     * Indexed by category id: 0 activity, 1 awards, 2 exchange. All three start with no cursor and
     * get one only when their loader reports.
     */
    private CursorAdapter[] mAdapters;

    /**
     * Registered on the bus only between onResume and onPause, so exchange results posted while
     * the page is paused are not delivered to this handler.
     */
    private final Object mEventBusHandler = new Object() {
        @Subscribe
        public void onMissionDoExchange(RequestEventGetMissionDoExchange event) {
            // On success three refreshes follow so the mission list, the point balance and the
            // book list reflect the exchange.
            if (event.type == RequestEventGetMissionDoExchange.EventType.SUCCESS) {
                Toast.makeText(getActivity(), getString(R.string.mission_exchange_done, event.doExchangeData.name), Toast.LENGTH_SHORT).show();
                SyncDataLogic.getInstance().sendMissionRequest(true);
                SyncDataLogic.getInstance().syncMissionPointsV5();
                SyncDataLogic.getInstance().syncBookList(getActivity(), true);
            } else {
                // Uses the generic failure text when the server message is empty.
                Toast.makeText(getActivity(), event.ErrorMsg.isEmpty() ? getString(R.string.mission_exchange_fail) : event.ErrorMsg, Toast.LENGTH_SHORT).show();
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);
        mRootView = inflater.inflate(R.layout.fragment_mission, container, false);
        // A handler on the main looper lets listScrollToTop be called from any thread and still
        // touch views.
        mHandler = new Handler(Looper.getMainLooper());
        mMissionList = mRootView.findViewById(R.id.lv_mission_list);
        mEmptyLayout = mRootView.findViewById(R.id.rl_mission_empty_layout);
        mCategoryListView = mRootView.findViewById(R.id.mission_type_list);

        String last = UserPreferencesManager.getInstance().getMissionCategoryLastSelected(SystemManager.getInstance().getCurrentUser());
        // Only the awards or exchange ids are accepted from preferences; null, "0" or anything
        // else keeps the activity default, which keeps categoryIndex within 0 to 2.
        if (CATEGORY_ID_AWARDS.equals(last) || CATEGORY_ID_EXCHANGE.equals(last)) mCurrentCategoryId = last;

        // Adapter order must match the category ids; each adapter receives the callback for its
        // kind of item.
        mAdapters = new CursorAdapter[]{
                new MissionActivityListAdapter(getActivity(), null, 0, this::openActivity),
                new MissionAwardsAdapter(getActivity(), null, 0, this::openAwards),
                new MissionExchangeAdapter(getActivity(), null, 0, this::confirmExchange)};
        mMissionList.setAdapter(currentAdapter());
        initCategoryView();

        // Only the current category's loader starts here, so the other adapters stay empty until
        // their tab is selected. initLoader reuses an existing loader with the same id, so a
        // recreated view gets the already loaded cursor delivered again.
        LoaderManager.getInstance(this).initLoader(categoryIndex(), null, this);
        // Requests mission data from the server each time the view is created, in addition to the
        // local load.
        SyncDataLogic.getInstance().sendMissionRequest(false);
        return mRootView;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        BusProvider.getInstance().register(mEventBusHandler);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Undoes the registration made in onResume; the two calls must stay paired.
        BusProvider.getInstance().unregister(mEventBusHandler);
    }

    private void initCategoryView()
    {
        // Tab labels in category-id order; the loop uses each position as the tab's type id,
        // giving "0", "1" and "2".
        int[] names = {R.string.mission_category_activity, R.string.mission_category_awards, R.string.mission_category_exchange};
        // mCategoryList is a fragment field that outlives the view, so without clearing each new
        // onCreateView would append another three tabs.
        mCategoryList.clear();
        for (int i = 0; i < names.length; i++) {
            BookShelfTabItem item = new BookShelfTabItem();
            item.setTypeId(String.valueOf(i));
            item.setTypeName(getString(names[i]));
            mCategoryList.add(item);
        }
        mCategoryListView.setHasParentContainer(true);
        mCategoryListView.setListView(mMissionList);
        mCategoryListView.setListener(new ShelfCategoryListLayoutV5.ShelfCategoryListListener() {
            @Override
            public void onClickTab(String typeId) {
                // Tapping the tab already shown scrolls back to the top instead of switching.
                if (typeId.equals(mCurrentCategoryId)) listScrollToTop();
            }

            @Override
            public void onViewPagerPageSelected(String typeId, String typeName, int oldPosition) {
                // Page changes carry the tab's type id, which is the category position, so it
                // parses to 0, 1 or 2.
                changeCategory(Integer.parseInt(typeId));
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Pull-to-refresh on the main activity is enabled only while row 0 is the first
                // visible row.
                MainActivityV5.setRefreshEnable(firstVisibleItem == 0);
            }

            @Override
            public void onViewPagerPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

            @Override
            public void onViewPagerPageScrollStateChanged(int state) {}

            @Override
            public void onTabScrollStateChanged(RecyclerView recyclerView, int newState) {}

            @Override
            public void onTabScrolled(RecyclerView recyclerView, int dx, int dy) {}

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {}
        });
        // Passes the current id so the restored category is the one selected when the tabs appear.
        mCategoryListView.setCategoryListData(mCategoryList, mCurrentCategoryId);
        mCategoryListView.showTab(true);
    }

    private int categoryIndex()
    {
        // Parses the id on every call; this class only ever sets it to "0", "1" or "2", so the
        // result is a valid index into mAdapters.
        return Integer.parseInt(mCurrentCategoryId);
    }

    private CursorAdapter currentAdapter()
    {
        return mAdapters[categoryIndex()];
    }

    public String getCurrentCategoryId()
    {
        return mCurrentCategoryId;
    }

    public void changeCategory(int categoryId)
    {
        String id = String.valueOf(categoryId);
        // Ignores a repeat of the current category and anything outside 0 to 2. For example,
        // changeCategory(3) returns at once. changeCategory(1) from activities saves "1", swaps in
        // the awards adapter and restarts loader 1.
        if (id.equals(mCurrentCategoryId) || categoryId < 0 || categoryId > 2) return;
        mCurrentCategoryId = id;
        // Saved per current user; onCreateView reads it back.
        UserPreferencesManager.getInstance().setMissionCategoryLastSelected(SystemManager.getInstance().getCurrentUser(), id);
        mMissionList.setAdapter(currentAdapter());
        // restartLoader drops any previous loader with this id and loads again, so returning to a
        // tab queries its rows anew.
        LoaderManager.getInstance(this).restartLoader(categoryId, null, this);
        SyncDataLogic.getInstance().sendMissionRequest(false);
    }

    public void listScrollToTop()
    {
        // Returns without effect if called before onCreateView has created the handler and list.
        if (mHandler == null || mMissionList == null) return;
        mHandler.post(() -> {
            // Re-shows the tab bar before scrolling the list to row 0.
            mCategoryListView.showTab(true);
            mMissionList.smoothScrollToPosition(0);
        });
    }

    /**
     * Builds the extras shared by activities and awards; the points value is passed as text.
     */
    private Intent contentIntent(MissionType type, String dataId, String pointer, String points)
    {
        Intent intent = new Intent(getActivity(), MissionContentActivity.class);
        intent.putExtra(MissionContentActivity.PARAM_MISSION_TYPE, type);
        intent.putExtra(MissionContentActivity.PARAM_MISSION_ID, dataId);
        intent.putExtra(MissionContentActivity.PARAM_IMAGE_POINTER, pointer);
        intent.putExtra(MissionContentActivity.PARAM_AWARDS_POINTS, points);
        return intent;
    }

    private void openActivity(MissionActivityType type, String dataId, String pointer, String points, boolean isExpired)
    {
        // Marks the activity read for the current user and this data id before the content screen
        // opens.
        BookDBManager.getInst().updateMissionActivityIsRead(SystemManager.getInstance().getCurrentUser(), dataId, true);
        Intent intent = contentIntent(MissionType.ACTIVITY, dataId, pointer, points);
        intent.putExtra(MissionContentActivity.PARAM_ACTIVITY_TYPE, type);
        intent.putExtra(MissionContentActivity.PARAM_ACTIVITY_ISEXPIRED, isExpired);
        startActivity(intent);
    }

    private void openAwards(MissionAwardsType type, String dataId, String imgType, String pointer, String points)
    {
        // Marks the award read for the current user before opening it, as openActivity does for
        // activities.
        BookDBManager.getInst().updateMissionAwardsIsRead(SystemManager.getInstance().getCurrentUser(), dataId, true);
        Intent intent = contentIntent(MissionType.AWARDS, dataId, pointer, points);
        intent.putExtra(MissionContentActivity.PARAM_AWARDS_TYPE, type);
        intent.putExtra(MissionContentActivity.PARAM_IMAGE_TYPE, imgType);
        startActivity(intent);
    }

    /**
     * Nothing is sent unless the user presses the confirm button. The exchange result comes back
     * later through onMissionDoExchange.
     */
    private void confirmExchange(MissionExchangeAdapter.DoExchangeData data)
    {
        KollectDialogFragment dialog = KollectDialogFragment.newInstance(KollectDialogFragment.STYLE_NO_FRAME, R.style.KollectDialog);
        dialog.setTitle(getString(R.string.mission_exchange_confirm, data.points, data.name));
        dialog.setLeftButton(getString(R.string.mission_guest_guide_to_login_btn_cancel), v -> dialog.dismiss());
        dialog.setRightButton(getString(R.string.mission_exchange_confirm_ok), v -> {
            dialog.dismiss();
            SyncDataLogic.getInstance().sendMissionDoExchangeRequest(data);
        });
        dialog.show(getChildFragmentManager(), "KollectDialogFragment");
    }

    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args)
    {
        // Loader ids equal category indexes; any id other than 1 or 2, including 0, gets the
        // activity loader.
        if (id == 1) return BookShelfLogic.getInstance().getMissionAwardsLoader();
        if (id == 2) return BookShelfLogic.getInstance().getMissionExchangeLoader();
        return BookShelfLogic.getInstance().getMissionActivityLoader();
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor data)
    {
        // Every finished loader updates its own adapter, but only the loader for the category on
        // screen decides whether the empty layout shows. A null or zero-row cursor shows it.
        mAdapters[loader.getId()].swapCursor(data);
        if (loader.getId() == categoryIndex()) {
            mEmptyLayout.setVisibility(data == null || data.getCount() == 0 ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader)
    {
        // Drops the adapter's reference to the cursor the loader is about to release.
        mAdapters[loader.getId()].swapCursor(null);
    }
}
